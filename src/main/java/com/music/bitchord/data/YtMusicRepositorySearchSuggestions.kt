/*
 * Fetches search suggestions for the typed input from Innertube and parses them into plain
 * strings.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

internal suspend fun YtMusicRepository.searchSuggestions(input: String): List<String> =
    InnertubeParser.parseSearchSuggestions(Innertube.searchSuggestions(input))
