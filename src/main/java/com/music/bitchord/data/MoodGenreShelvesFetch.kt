package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf

/** The mood/genre category's shelves from its browse endpoint. */
suspend fun YtMusicRepository.moodGenreShelvesFetch(browseId: String, params: String): List<HomeShelf> =
    InnertubeParser.parseHome(Innertube.browse(browseId, params))
