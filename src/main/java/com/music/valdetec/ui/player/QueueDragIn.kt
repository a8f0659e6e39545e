package com.music.valdetec.ui.player

import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp

/** Space above the artwork box, under the header. */
internal val ART_BOX_TOP_PAD = 16.dp

/** Height of the player's header row (collapse, output picker, party badge). */
internal val HEADER_HEIGHT = 56.dp

/**
 * Follows a press in the dismiss band: dragging up by [travelPx] slides the queue fully in ([queueSlide] 0..1).
 * On release the queue opens when it came more than halfway or the last move went up quickly.
 */
internal val dragQueueIn: suspend AwaitPointerEventScope.(
    down: PointerInputChange,
    travelPx: Float,
    queueSlide: MutableFloatState,
    onDragging: (Boolean) -> Unit,
    onRelease: (fling: Boolean) -> Unit,
) -> Unit = drag@{ down, travelPx, queueSlide, onDragging, onRelease ->
    val start = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ -> change.consume() } ?: return@drag
    onDragging(true)
    var lastMove = 0f
    verticalDrag(start.id) { change ->
        change.consume()
        lastMove = change.position.y - change.previousPosition.y
        queueSlide.floatValue = ((down.position.y - change.position.y) / travelPx.coerceAtLeast(1f)).coerceIn(0f, 1f)
    }
    onDragging(false)
    onRelease(queueSlide.floatValue > 0.5f || lastMove < -12f)
}
