/*
 * Draws three dots in a row, vertically centred, that light up one after another as playback moves
 * from the line's start toward until. Progress comes from gapFill unless it reports -1, in which
 * case it is read live from the clock and clamped to 0..1.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.music.valdetec.data.lyrics.LyricLine

internal class GapDotsDrawer(
    private val until: Long,
    private val line: LyricLine,
    private val gapFill: State<Float>,
    private val clock: MutableLongState,
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) = drawBehind.run {
        // Held to at least 1ms so an until at or before the line start never divides by zero.
        val span = (until - line.timeMs).coerceAtLeast(1L)
        val gap = gapFill.value
        val through = if (gap != -1f) gap else
            ((clock.longValue - line.timeMs).toFloat() / span).coerceIn(0f, 1f)
        val radius = GAP_DOT_SIZE.toPx() / 2f
        val stride = (GAP_DOT_SIZE + GAP_DOT_GAP).toPx()
        repeat(3) { i ->
            // Each dot lights as the gap crosses its third: 0-1/3, then 1/3-2/3,
            // finally 2/3-3/3.
            val lit = (through * 3 - i).coerceIn(0f, 1f)
            // Alpha rises from 0.25 to 1 with lit; for example, through 0.5 gives the middle dot
            // lit 0.5 and alpha 0.625.
            val color = Color.White.copy(alpha = 0.25f + (1f - 0.25f) * lit)
            drawCircle(color, radius, Offset(radius + i * stride, size.height / 2f))
        }
    }
}
