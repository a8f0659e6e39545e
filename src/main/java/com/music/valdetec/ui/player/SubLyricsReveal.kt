/*
 * Holds a reveal progress state and lyric lines that are read again from their own state on every
 * access.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.State
import com.music.valdetec.data.lyrics.LyricLine

internal class SubLyricsReveal(
    val progress: State<Float>,
    private val linesState: State<List<LyricLine>?>,
) {
    val lines: List<LyricLine>? get() = linesState.value
}
