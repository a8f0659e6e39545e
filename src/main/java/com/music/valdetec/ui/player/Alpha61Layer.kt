/*
 * Graphics layer block that draws its content at a fixed opacity of about 0.612.
 */
package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object Alpha61Layer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.61200005f
    }
}
