/*
 * Picks the requested video's entry out of the watch queue parsed from the next endpoint, throwing
 * IllegalStateException when no entry matches.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Song

internal suspend fun YtMusicRepository.trackLinks(videoId: String): Song =
    InnertubeParser.parseWatchQueue(Innertube.next(videoId)).firstOrNull { it.videoId == videoId }
        ?: error("no watch entry for $videoId")
