package com.music.valdetec.ui.player

import com.music.bitchord.ui.player.PartyUi
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [PartyUi] value to its controls-locked flag and forwards it downstream.
 */
internal class ControlsLockedCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Repeated flags are forwarded as-is; non-PartyUi values throw ClassCastException.
        downstream.emit((value as PartyUi).controlsLocked)
    }
}
