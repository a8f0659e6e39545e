package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ShelfItem

/** The user's library playlists (`FEmusic_liked_playlists` browse). */
suspend fun YtMusicRepository.libraryPlaylistsFetch(): List<ShelfItem> =
    InnertubeParser.parseLibraryItems(Innertube.browse("FEmusic_liked_playlists"))
