package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.SearchFilter

/**
 * Query-based search for one filter bucket, using the filter's params. Returns the
 * page's rows, deduplicated by identity key, plus the continuation token that pages
 * the same bucket.
 */
internal suspend fun YtMusicRepository.searchPage(
    query: String,
    filter: SearchFilter
): YtMusicRepository.SearchPage {
    val page = InnertubeParser.parseSearchPage(
        Innertube.search(query, filter.params), filter == SearchFilter.VIDEOS
    )
    // distinctBy keeps the first row for each identity key and preserves the page order.
    // Deduplication does not reach across continuation pages.
    return YtMusicRepository.SearchPage(
        rows = page.rows.distinctBy { YtMusicRepository.identityKey(it) },
        continuation = page.continuation
    )
}
