package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

/** The home-feed supplement shelves of the page behind [browseId]. */
suspend fun YtMusicRepository.homeSupplement(browseId: String): List<HomeShelf> = YtMusicRepository.shelvesOf(browseId)
