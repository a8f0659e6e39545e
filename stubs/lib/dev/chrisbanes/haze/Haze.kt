/*
 * Replacement for the haze library (dev.chrisbanes.haze), which no registry here serves: the members the player
 * calls. A hazeSource records what it draws; a hazeEffect draws that recording, from where it lies under the
 * effect, blurred at the effect's input scale, then its own content over it.
 */
package dev.chrisbanes.haze

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** What a source recorded last, and where it lies in the window. */
class HazeState {
    internal var layer: GraphicsLayer? = null
    internal var position by mutableStateOf(Offset.Zero)
    // Bumped on each recording, so effects draw again.
    internal var recorded by mutableIntStateOf(0)
}

/** The blur and the tint over it. */
class HazeStyle(val blurRadius: Dp = 24.dp, val tint: Color = Color.Black.copy(alpha = 0.35f)) {
    companion object {
        val Unspecified = HazeStyle()
    }
}

/** How large the blurred copy is made: a fraction of the effect's size. */
sealed interface HazeInputScale {
    data class Fixed(val scale: Float) : HazeInputScale
}

/** Set up by the block of [hazeEffect]. */
class HazeEffectScope {
    var inputScale: HazeInputScale = HazeInputScale.Fixed(1f)
}

/** Draws its content and records it into [state] for the effects over it. */
fun Modifier.hazeSource(state: HazeState): Modifier = composed {
    val layer = rememberGraphicsLayer()
    state.layer = layer
    // Layers of their own, so that a recording (which redraws the effects) does not redraw the source again.
    graphicsLayer().onGloballyPositioned { state.position = it.positionInRoot() }.drawWithContent {
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
        Snapshot.withoutReadObservation { state.recorded++ }
    }
}

/** Draws the blurred recording of [state] under this node's content. */
fun Modifier.hazeEffect(state: HazeState, style: HazeStyle = HazeStyle.Unspecified, block: (HazeEffectScope.() -> Unit)? = null): Modifier = composed {
    val blurLayer = rememberGraphicsLayer()
    var position by remember { mutableStateOf(Offset.Zero) }
    val scope = remember { HazeEffectScope() }
    val radiusSet = remember { floatArrayOf(-1f) }
    graphicsLayer().onGloballyPositioned { position = it.positionInRoot() }.drawWithContent {
        state.recorded
        val source = state.layer
        if (source != null) {
            block?.invoke(scope)
            val s = ((scope.inputScale as HazeInputScale.Fixed).scale).coerceIn(0.05f, 1f)
            val radius = style.blurRadius.toPx() * s
            if (radius != radiusSet[0]) {
                radiusSet[0] = radius
                blurLayer.renderEffect = if (radius > 0f) BlurEffect(radius, radius, TileMode.Clamp) else null
            }
            blurLayer.record(IntSize((size.width * s).toInt().coerceAtLeast(1), (size.height * s).toInt().coerceAtLeast(1))) {
                scale(s, Offset.Zero) { translate(state.position.x - position.x, state.position.y - position.y) { drawLayer(source) } }
            }
            scale(1f / s, Offset.Zero) { drawLayer(blurLayer) }
            drawRect(style.tint)
        }
        drawContent()
    }
}
