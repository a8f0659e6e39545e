/*
 * Searches every term concurrently, concatenates the results in term order, and drops repeated
 * artist ids, keeping the first occurrence.
 */
package com.music.bitchord.desktop

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import com.music.valdetec.desktop.WiwyArtist

internal suspend fun fetchArtists(terms: List<String>): List<WiwyArtist> {
    return coroutineScope {
        terms.map { async { searchArtists(it, terms) } }.awaitAll().flatten().distinctBy { it.artist_id }
    }
}
