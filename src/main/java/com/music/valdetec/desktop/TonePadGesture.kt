package com.music.valdetec.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.toSize

/**
 * One pad drag: the first input point selects its own step, then the gesture follows input rather
 * than the puck's current position, so a tap teleports the puck and a drag moves it 1:1.
 *
 * Only the pointer that pressed the pad drives the puck ("sticky pointer"). Changes belonging to
 * other pointers are ignored.
 *
 * Reports each step change, starting with the pressed point, and returns when that pointer is
 * released (consuming the release) or no longer appears in an event.
 */
internal suspend fun AwaitPointerEventScope.tonePadGesture(
    latestX: State<Int>,
    latestY: State<Int>,
    steps: Int,
    onChange: (Int, Int) -> Unit,
) {
    // Accepts a press even if another handler already consumed it.
    val start = awaitFirstDown(requireUnconsumed = false)
    start.consume()
    // Seeded from current state, so the first report calls onChange only when the pressed step
    // differs.
    var x = latestX.value
    var y = latestY.value

    fun report(position: Offset) {
        val (toneX, toneY) =
            stepAt(
                position,
                size.toSize(),
                PUCK_RADIUS.toPx(),
                steps,
            )
        // Movement within the same step does not call onChange.
        if (toneX != x || toneY != y) {
            x = toneX
            y = toneY
            onChange(x, y)
        }
    }

    report(start.position)
    while (true) {
        val event = awaitPointerEvent()
        // If the pressing pointer is missing from an event, the gesture ends without consuming
        // anything.
        val owned = event.changes.firstOrNull { it.id == start.id } ?: return
        if (owned.pressed) {
            if (owned.positionChanged()) {
                owned.consume()
                report(owned.position)
            }
        } else {
            owned.consume()
            return
        }
    }
}
