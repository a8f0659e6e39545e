/*
 * Resolves lyrics for the selected song into shared Compose state, updating loading and error
 * flags around one DesktopLyricsClient lookup.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.durationMillis
import com.music.valdetec.desktop.DesktopLyrics

internal suspend fun loadSyncedLyrics(
    selectedSong: androidx.compose.runtime.MutableState<Song?>,
    lyrics: androidx.compose.runtime.MutableState<DesktopLyrics?>,
    lyricsError: androidx.compose.runtime.MutableState<String?>,
    lyricsLoading: androidx.compose.runtime.MutableState<Boolean>,
    syncedLyrics: androidx.compose.runtime.MutableState<Boolean>,
    lyricsLengthMs: androidx.compose.runtime.MutableState<Long>,
    lyricsOnly: androidx.compose.runtime.MutableState<String>,
) {
    val current = selectedSong.value
    // Clearing the old result and error before any early return stops stale lyrics from showing
    // for a different or missing song.
    lyrics.value = null
    lyricsError.value = null
    if (current == null) {
        lyricsLoading.value = false
        return
    }
	if (!syncedLyrics.value) {
		lyricsError.value = "Synced lyrics are switched off"
		lyricsLoading.value = false
		return
	}
    // Prefer the player's reported length, fall back to the song's own duration.
    val length = lyricsLengthMs.value.takeIf { it > 0 } ?: current.durationMillis()
    if (length <= 0) {
        // No usable length yet: stay in the loading state.
        lyricsLoading.value = true
        return
    }
    lyricsLoading.value = true
    DesktopLyricsClient.lookup(current, length, lyricsOnly.value)
        .onSuccess { lyrics.value = it }
        .onFailure { error ->
            lyricsError.value = error.message ?: "Letra no disponible"
        }
    // Loading ends after the lookup whichever way it resolves.
    lyricsLoading.value = false
}
