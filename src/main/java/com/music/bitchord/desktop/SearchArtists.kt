/*
 * Looks up artists for one term in the music repository and converts browse results into
 * WiwyArtist entries.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.valdetec.desktop.WiwyArtist

/**
 * A failed search becomes an empty list, non-browse results are skipped, and a single term keeps
 * up to 24 artists.
 */
internal suspend fun searchArtists(term: String, terms: List<String>): List<WiwyArtist> {
    // With several terms only the top match of each is kept
    return YtMusicRepository.search(term, SearchFilter.ARTISTS).getOrNull().orEmpty().mapNotNull {
        (it as? SearchResult.Browse)?.item?.let { artist ->
            WiwyArtist(artist.browseId, artist.title, artist.thumbnailUrl)
        }
    }.take(if (terms.size > 1) 1 else 24)
}
