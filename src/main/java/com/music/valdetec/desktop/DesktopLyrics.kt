/*
 * Holds lyric lines from a named source and derives their plain text and word-sync flag.
 */
package com.music.valdetec.desktop

import com.music.valdetec.data.lyrics.LyricLine

internal data class DesktopLyrics(
    val source: String,
    val lines: List<LyricLine>,
) {
    val plainText: String get() = lines.joinToString("\n") { it.text }
    val wordSynced: Boolean get() = lines.any { it.isWordSynced }
}
