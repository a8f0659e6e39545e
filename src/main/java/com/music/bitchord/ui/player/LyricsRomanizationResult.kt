/*
 * Outcome of romanizing lyrics: the converted lines, a note that they already are romanized, or
 * nothing.
 */
package com.music.bitchord.ui.player

import com.music.valdetec.data.lyrics.LyricLine

sealed interface LyricsRomanizationResult {
    data class Romanized(val lines: List<LyricLine>) : LyricsRomanizationResult

    data object AlreadyRomanized : LyricsRomanizationResult

    data object Unavailable : LyricsRomanizationResult
}
