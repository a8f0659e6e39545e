/*
 * Outcome of translating lyrics: the translated lines, the language when no translation is needed,
 * or nothing available.
 */
package com.music.bitchord.ui.player

import com.music.valdetec.data.lyrics.LyricLine

sealed interface LyricsTranslationResult {
    data class Translated(val lines: List<LyricLine>) : LyricsTranslationResult

    data class SameLanguage(val language: String) : LyricsTranslationResult

    data object Unavailable : LyricsTranslationResult
}
