/*
 * Graphics layer for one lyric line that scales it, applies the line's alpha and offsets it
 * vertically so it trails the shared scroll run. All values are read from state inside the layer
 * block.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class LyricEntryLayer(
    private val alignEnd: Boolean,
    private val staggerDelay: Float,
    private val since: MutableFloatState,
    private val scale: State<Float>,
    private val lineAlpha: State<Float>,
    private val run: MutableState<ScrollRun>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        // The pivot is the middle of the right edge when alignEnd, otherwise the left edge, so
        // scaling keeps that edge in place.
        graphicsLayer.transformOrigin = TransformOrigin(if (alignEnd) 1f else 0f, 0.5f)
        graphicsLayer.alpha = lineAlpha.value
        // Stagger: the line trails the current scroll run by staggerDelay, offset by the
        // difference between the run's eased progress now and staggerDelay earlier.
        graphicsLayer.translationY = if (staggerDelay <= 0f) 0f else {
            val elapsed = since.floatValue
            val span = run.value.durationMs
            // At elapsed 0 both terms clamp to the same value, and once elapsed reaches span plus
            // staggerDelay both clamp to 1, so the offset starts and settles at 0.
            run.value.delta * (
                LYRIC_EASING.transform((elapsed / span).coerceIn(0f, 1f)) -
                    LYRIC_EASING.transform(((elapsed - staggerDelay) / span).coerceIn(0f, 1f))
            )
        }
    }
}
