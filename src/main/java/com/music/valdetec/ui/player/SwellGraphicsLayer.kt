/*
 * Graphics layer that scales a line about its left-middle point from 0.76 to full size as swell
 * goes from 0 to 1.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class SwellGraphicsLayer(
    private val swell: State<Float>,
    private val lineAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // For example, swell 0.5 gives 0.76 + 0.24 * 0.5 = 0.88.
        val grow = 0.76f + (1f - 0.76f) * swell.value
        graphicsLayer.scaleX = grow
        graphicsLayer.scaleY = grow
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0.5f)
        // Fades in together with the swell.
        graphicsLayer.alpha = lineAlpha.value * swell.value
    }
}
