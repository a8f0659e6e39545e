/*
 * Tracks a vertical drag as a non-negative offset in dragState; on release it either calls
 * onDismiss or resets the offset, judged against the height in heightState.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LyricsOffsetSheetDragHandler(
    private val onDismiss: () -> Unit,
    private val heightState: MutableIntState,
    private val dragState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Upward movement is clamped at 0, so the offset only measures downward travel; a
        // cancelled drag also snaps back to 0.
        detectVerticalDragGestures(
            onVerticalDrag = { _, delta ->
                dragState.floatValue = (dragState.floatValue + delta).coerceAtLeast(0f)
            },
            onDragEnd = {
                // Dismiss once the sheet has been dragged past a quarter of its height.
                if (
                    heightState.intValue > 0 &&
                    dragState.floatValue > heightState.intValue * 0.25f
                ) {
                    onDismiss()
                } else {
                    // Below the threshold, or while the height is still 0, the offset resets; e.g.
                    // height 800 needs more than 200.
                    dragState.floatValue = 0f
                }
            },
            onDragCancel = { dragState.floatValue = 0f },
        )
    }
}
