/*
 * Returns a lambda that toggles an artist in a shared selection: removes it by id, or adds it.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

private fun artistToggle(selected: MutableState<List<WiwyArtist>>, artist: WiwyArtist, picked: Boolean) = {
    val current = selected.value
    selected.value = when {
        picked -> current.filterNot { it.artist_id == artist.artist_id }
        // A selection already holding ten is left unchanged.
        current.size >= 10 -> current
        else -> current + artist
    }
}
