package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

/** Whether the playlist is owned, as its browse response reports it. */
suspend fun YtMusicRepository.playlistOwned(browseId: String): Boolean =
    InnertubeParser.parsePlaylistOwned(Innertube.browse(browseId))
