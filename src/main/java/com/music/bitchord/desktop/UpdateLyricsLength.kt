package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Adopts the playing track's length for the lyrics timeline when none is known yet. */
internal fun updateLyricsLength(
    playingLengthMs: Long,
    lyricsLengthMs: MutableState<Long>,
) {
    // A known positive length is never replaced. Non-positive playing lengths are ignored.
    if (lyricsLengthMs.value <= 0L && playingLengthMs > 0L) {
        lyricsLengthMs.value = playingLengthMs
    }
}
