/*
 * Turns one press-and-drag into a band gain from -range at the bottom to +range at the top, passed
 * through snapGain. The press position is reported first, then each move of that same pointer
 * until it lifts or drops out of the events. latest sets the starting baseline once, and onChange
 * runs only on changes above 0.001.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitBandFaderDrag(
    latest: State<Float>,
    range: Float,
    onChange: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var last = latest.value
    last = reportBandFader(last, range, onChange, down.position)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        if (change.positionChanged()) {
            change.consume()
            last = reportBandFader(last, range, onChange, change.position)
        }
    }
}

private fun AwaitPointerEventScope.reportBandFader(
    last: Float,
    range: Float,
    onChange: (Float) -> Unit,
    offset: androidx.compose.ui.geometry.Offset,
): Float {
    val pad = KNOB_RADIUS.toPx()
    val h = (size.height.toFloat() - pad * 2).coerceAtLeast(1f)
    // Example: height 220px with pad 10 gives h 200, and y 60 gives 0.25. So 1 - 0.5 = 0.5, which
    // times range 12 is 6 before snapGain.
    val value = snapGain(
        ((1f - ((offset.y - pad) / h).coerceIn(0f, 1f) * 2f) * range),
        range,
    )
    if (abs(value - last) > 0.001f) {
        onChange(value)
        return value
    }
    return last
}
