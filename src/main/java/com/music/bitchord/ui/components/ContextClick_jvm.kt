package com.music.bitchord.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/*
 * Calls [onClick] on a secondary-button (right-click) press and consumes the
 * event. A null [onClick] leaves the modifier unchanged.
 */
fun Modifier.contextClick(onClick: (() -> Unit)?): Modifier =
    if (onClick == null) this
    else pointerInput(onClick) {
        awaitEachGesture {
            // Only the first event of each gesture is checked. The next gesture begins only after
            // every pointer lifts.
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                // Consumed so other pointer handlers see the right-click as already handled.
                event.changes.forEach { it.consume() }
                onClick()
            }
        }
    }
