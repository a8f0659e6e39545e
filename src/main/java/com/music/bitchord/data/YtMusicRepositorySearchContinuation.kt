/*
 * Loads the next page of a search bucket from a continuation token and deduplicates its rows.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

/** Next page of a search bucket, rows deduplicated by identity key. */
internal suspend fun YtMusicRepository.searchContinuation(
    token: String,
    filter: SearchFilter
): YtMusicRepository.SearchPage {
    // The filter only sets this flag, which is true just for VIDEOS.
    val page = InnertubeParser.parseSearchPage(
        Innertube.searchContinuation(token), filter == SearchFilter.VIDEOS
    )
    // distinctBy keeps each key's first row in original order; the continuation token is passed
    // through as parsed.
    return YtMusicRepository.SearchPage(
        rows = page.rows.distinctBy { YtMusicRepository.identityKey(it) },
        continuation = page.continuation
    )
}
