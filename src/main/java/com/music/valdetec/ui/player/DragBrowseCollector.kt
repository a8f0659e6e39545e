package com.music.valdetec.ui.player

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks the lyrics as browsed by drag once a drag starts.
 */
internal class DragBrowseCollector(
    private val browsingByDrag: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only Start sets the flag. Stop or Cancel never clear it, so it stays true after the drag
        // ends.
        if (interaction is DragInteraction.Start) {
            browsingByDrag.value = true
        }
    }
}
