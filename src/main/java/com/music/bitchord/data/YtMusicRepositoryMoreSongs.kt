package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** One continuation page of a song list. */
suspend fun YtMusicRepository.moreSongs(token: String): YtMusicRepository.SongPage =
    pageOf(Innertube.browseContinuation(token))
