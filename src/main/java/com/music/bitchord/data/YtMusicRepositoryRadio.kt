/*
 * Builds a radio queue by parsing the next-queue response for videoId; fetch exceptions are not
 * caught here.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Song

internal suspend fun YtMusicRepository.radio(videoId: String): List<Song> = InnertubeParser.parseWatchQueue(Innertube.next(videoId))
