/*
 * Runs a typeahead search and returns its parsed page with duplicate rows removed.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser

internal suspend fun YtMusicRepository.searchTypeahead(input: String): YtMusicRepository.SearchPage {
    val page = InnertubeParser.parseSearchPage(Innertube.searchTypeahead(input), false)
    // Only the first row for each identity key is kept, in the original order; the continuation is
    // passed through unchanged.
    return YtMusicRepository.SearchPage(page.rows.distinctBy { YtMusicRepository.identityKey(it) }, page.continuation)
}
