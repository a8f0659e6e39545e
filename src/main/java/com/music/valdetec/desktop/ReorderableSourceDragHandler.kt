/*
 * Lets a named item be dragged vertically to a new place in a list whose order lives in shared
 * Compose state. Drag start snapshots the live order and the item's index. Each drag step adds the
 * y movement to a running total, asks reorderTargetSlot for the slot that the snapshot's heights
 * imply, and moves the item there in liveOrder. Drag end clears the dragged item and reports
 * liveOrder through onReorder, while cancel restores the order passed in at construction.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ReorderableSourceDragHandler(
    private val name: String,
    private val dragged: MutableState<String?>,
    private val totalDrag: MutableState<Float>,
    private val liveOrder: MutableState<List<String>>,
    private val startOrder: MutableState<List<String>>,
    private val startIndex: MutableState<Int>,
    private val onReorder: (List<String>) -> Unit,
    private val order: List<String>,
    private val heights: SnapshotStateMap<String, Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragged.value = name; totalDrag.value = 0f; startOrder.value = liveOrder.value; startIndex.value = liveOrder.value.indexOf(name) },
            onDragEnd = { dragged.value = null; onReorder(liveOrder.value) },
            onDragCancel = { dragged.value = null; liveOrder.value = order },
            onDrag = { change, amount ->
                change.consume()
                totalDrag.value += amount.y
                // Alturas de la foto de reorden al iniciar el arrastre; mientras
                // alguna no este medida, no se recalcula la posicion.
                val startHeights = startOrder.value.map { heights[it] ?: 0f }
                if (startHeights.all { it > 0f }) {
                    val target = reorderTargetSlot(startHeights, startIndex.value, totalDrag.value)
                    val current = liveOrder.value.indexOf(name)
                    // current is -1 when the item is missing from liveOrder, and then nothing
                    // moves. Skipping an unchanged slot avoids writing an identical list to state.
                    if (current >= 0 && target != current) {
                        liveOrder.value = liveOrder.value.toMutableList().apply { removeAt(current); add(target, name) }
                    }
                }
            },
        )
    }
}
