package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

/** The "Recently played" home shelf. */
suspend fun YtMusicRepository.homeRecentlyPlayed(): HomeShelf? = YtMusicRepository.recentlyPlayed()
