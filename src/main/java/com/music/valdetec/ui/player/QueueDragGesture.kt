package com.music.valdetec.ui.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

import com.music.valdetec.ui.haptics.Haptic
import com.music.valdetec.ui.haptics.Haptics

/**
 * Handles one press on the player stage. A press inside the dismiss band drags the queue in
 * while no panel is open; any other unconsumed press has its vertical drag consumed.
 */
internal suspend fun AwaitPointerEventScope.awaitQueueGesture(
    queueSlide: MutableFloatState,
    dismissBandSpace: MutableState<LayoutCoordinates?>,
    queueOpen: MutableState<Boolean>,
    lyricsOpen: MutableState<Boolean>,
    dismissBandTop: MutableFloatState,
    dismissBandBottom: MutableFloatState,
    queueDragging: MutableState<Boolean>,
    haptics: Haptics,
    queueControlsOpen: MutableState<Boolean>,
    queueReleased: MutableIntState,
) {
    // Consumed presses are still accepted so the band check runs first; they are turned away
    // below, outside the band.
    val down = awaitFirstDown(requireUnconsumed = false)
    val space = dismissBandSpace.value
    // Press height in root coordinates when the band's layout is known.
    val y = if (space != null) space.localToRoot(down.position).y else down.position.y

    // While a panel is open or the queue is sliding, the band covers the header area
    // at the top of the band's layout instead of the measured dismiss band.
    val panelOpen =
        queueOpen.value || lyricsOpen.value || queueSlide.floatValue > 0.01f
    val bandTop: Float
    val bandBottom: Float
    if (panelOpen) {
        bandTop = if (space != null) space.positionInRoot().y else 0f
        bandBottom = bandTop + (ART_BOX_TOP_PAD + HEADER_HEIGHT).toPx()
    } else {
        bandTop = dismissBandTop.floatValue
        bandBottom = dismissBandBottom.floatValue
    }

    if (y in bandTop..bandBottom) {
        if (!panelOpen) {
            // Travel is the band height less the header, e.g. a 300 px band with a 60 px header
            // gives 240 px.
            val handleTravel =
                bandBottom - bandTop - HEADER_HEIGHT.toPx()
            dragQueueIn(
                this, down, handleTravel,
                queueSlide, { queueDragging.value = it },
                { fling ->
                    // Feedback and state updates only when the open state actually changes.
                    if (fling != queueOpen.value) {
                        haptics.play(if (fling) Haptic.Expand else Haptic.Tap)
                        if (fling) queueControlsOpen.value = true
                        queueOpen.value = fling
                    }
                    // Every release is counted, also one that leaves the state unchanged.
                    queueReleased.value++
                },
            )
        }
        // Presses inside the band stop here even with a panel open, so their drag is never
        // consumed below.
        return
    }

    // A press already consumed elsewhere is left alone.
    if (down.isConsumed) return
    // Null when the pointer lifts or is consumed before passing slop; the gesture then ends.
    val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ ->
        change.consume()
    } ?: return
    // Later vertical moves are consumed too, keeping them from other handlers.
    verticalDrag(drag.id) { it.consume() }
}
