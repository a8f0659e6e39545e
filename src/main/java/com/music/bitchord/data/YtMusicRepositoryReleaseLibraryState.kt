package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.LibraryState

/** Re-fetch a browse page and parse its library add/remove state. */
internal suspend fun YtMusicRepository.releaseLibraryState(browseId: String): LibraryState =
    InnertubeParser.parseLibraryState(Innertube.browse(browseId))
