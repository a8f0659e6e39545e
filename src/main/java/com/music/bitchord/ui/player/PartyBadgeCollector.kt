package com.music.bitchord.ui.player

import kotlinx.coroutines.flow.FlowCollector

/** Maps each party state to its badge and forwards it downstream. */
class PartyBadgeCollector(private val downstream: FlowCollector<PartyBadge>) :
    FlowCollector<PartyUi> {
    override suspend fun emit(value: PartyUi) {
        // Suspends until downstream accepts each badge, so backpressure passes straight through.
        downstream.emit(value.badge())
    }
}
