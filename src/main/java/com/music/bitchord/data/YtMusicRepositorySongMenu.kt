/*
 * Loads the next-endpoint response for a video and parses its song menu, throwing
 * IllegalStateException when the parser returns null.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SongMenu

internal suspend fun YtMusicRepository.songMenu(videoId: String): SongMenu =
    InnertubeParser.parseSongMenu(Innertube.next(videoId), videoId) ?: error("no menu for $videoId")
