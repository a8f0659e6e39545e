package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableLongState
import com.music.valdetec.data.lyrics.LyricLine

internal class GapFillProgress(
    private val clock: MutableLongState,
    private val line: LyricLine,
    private val until: Long,
) : () -> Float {
    override fun invoke(): Float {
        val now = clock.longValue
        // -1f means the gap is in progress; the draw pass computes the live progress from the clock.
        return when {
            now <= line.timeMs -> 0f
            now >= until -> 1f
            else -> -1f
        }
    }
}
