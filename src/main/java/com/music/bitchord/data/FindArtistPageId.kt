package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.isExactArtistMatch
import com.music.bitchord.data.model.normalizedArtistName

/**
 * Resolve an artist name (from track metadata) to its own YouTube Music [BrowseType.ARTIST] page id.
 *
 * Searches with the ARTISTS filter and takes the first row of the result page that is an artist whose
 * name matches exactly. Returns null when the name is blank or no such row is found.
 */
suspend fun findArtistPageId(name: String): String? {
    // Names that normalize to empty return before any search request is made.
    if (normalizedArtistName(name).isEmpty()) return null
    val json = Innertube.search(name, SearchFilter.ARTISTS.params)
    val firstPage = InnertubeParser.parseSearchPage(json)
    // Only this first page is scanned, so a match on a later page still yields null; among several
    // matches, the earliest row wins.
    return firstPage.rows
        .filterIsInstance<SearchResult.Browse>()
        .map { it.item }
        .firstOrNull { item ->
            item.type == BrowseType.ARTIST &&
                isExactArtistMatch(item.title, name)
        }
        ?.browseId
}
