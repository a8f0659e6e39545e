/*
 * Turns one press-and-drag into a balance value from -1 to 1. The press position is reported
 * first, then each move of that same pointer until it lifts or drops out of the events. latest
 * sets the starting baseline once, and reportBalance calls onChange only when the value moves more
 * than 0.004, returning the new baseline.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitBalanceDrag(
    latest: State<Float>,
    onChange: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var last = latest.value
    last = reportBalance(last, onChange, down.position)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        if (change.positionChanged()) {
            change.consume()
            last = reportBalance(last, onChange, change.position)
        }
    }
}

private fun AwaitPointerEventScope.reportBalance(
    last: Float,
    onChange: (Float) -> Unit,
    offset: androidx.compose.ui.geometry.Offset,
): Float {
    val pad = KNOB_RADIUS.toPx()
    val w = (size.width.toFloat() - pad * 2).coerceAtLeast(1f)
    // Example: width 200px with pad 10 gives w 180, and x 100 maps to 0.5 and then to 0; any
    // result within 0.04 of center snaps to 0.
    val value = (((offset.x - pad) / w).coerceIn(0f, 1f) * 2f - 1f)
        .let { if (abs(it) < 0.04f) 0f else it }
    if (abs(value - last) > 0.004f) {
        onChange(value)
        return value
    }
    return last
}
