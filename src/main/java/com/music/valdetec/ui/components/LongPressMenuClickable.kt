/*
 * On long press, this records the element's window bounds and a snapshot of its drawn content,
 * then runs the caller's callback. The callback leaves a HeldItem and a bumped request counter in
 * the remembered capture. The next draw pass notices that the counter changed, records the content
 * into a graphics layer and turns it into an image in a coroutine.
 */
package com.music.valdetec.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalGraphicsContext
import kotlinx.coroutines.launch

/**
 * Clickable amb long-press: en mantenir premut, desa els límits de la fila a [LongPressOrigin]
 * i en captura el contingut en un GraphicsLayer com a imatge del [HeldItem]. [enabled] habilita els clics.
 */
@Composable
fun Modifier.longPressMenuClickable(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
): Modifier {
    val capture = remember { HoldCapture() }
    val graphicsContext = LocalGraphicsContext.current
    val scope = rememberCoroutineScope()

    val longClick = onLongClick?.let { lc ->
        remember(capture, lc) {
            {
                // The coordinates come from onPlaced. When they are missing or detached, nothing
                // is recorded, but the caller's callback still runs.
                capture.coordinates?.let { c ->
                    if (c.isAttached) {
                        val held = HeldItem(c.boundsInWindow())
                        LongPressOrigin.record(held)
                        capture.pending = held
                        capture.requests += 1
                    }
                }
                lc()
            }
        }
    }

    return this
        .onPlaced(remember<(LayoutCoordinates) -> Unit>(capture) { { capture.coordinates = it } })
        .combinedClickable(enabled = enabled, onLongClick = longClick, onClick = onClick)
        .drawWithContent(
            remember<ContentDrawScope.() -> Unit>(capture, graphicsContext, scope) {
                draw@{
                    drawContent()
                    val requests = capture.requests
                    // Matching counts mean there is no new request, so ordinary redraws skip
                    // capturing. The handled count is updated first so that each request is
                    // processed once.
                    if (requests == capture.handled) return@draw
                    capture.handled = requests
                    val held = capture.pending ?: return@draw
                    capture.pending = null
                    val layer = graphicsContext.createGraphicsLayer()
                    record(layer) { this@draw.drawContent() }
                    scope.launch {
                        // The image is set only once the conversion finishes, and the layer is
                        // released even if the conversion throws.
                        try { held.image = layer.toImageBitmap() }
                        finally { graphicsContext.releaseGraphicsLayer(layer) }
                    }
                }
            }
        )
}
