/*
 * Exposes a PartyUi flow as a flow of in-party flags by wrapping each collector in
 * InPartyCollector.
 */
package com.music.valdetec.ui.player

import com.music.bitchord.ui.player.PartyUi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InPartyFlow(private val upstream: Flow<PartyUi>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(InPartyCollector(collector))
    }
}
