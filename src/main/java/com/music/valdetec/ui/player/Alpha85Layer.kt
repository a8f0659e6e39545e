/*
 * Graphics layer block that draws its content at a fixed 0.85 opacity.
 */
package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object Alpha85Layer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.85f
    }
}
