package com.music.valdetec.ui.player

import com.music.bitchord.ui.player.PartyUi
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [PartyUi] value to its in-party flag and forwards it downstream.
 */
internal class InPartyCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be PartyUi; any other type throws ClassCastException.
        downstream.emit((value as PartyUi).inParty)
    }
}
