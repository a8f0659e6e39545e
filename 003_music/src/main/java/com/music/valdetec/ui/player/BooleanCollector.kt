package com.music.valdetec.ui.player

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted value to [onValue].
 */
private class BooleanCollector(
    private val onValue: (Boolean) -> Unit,
) : FlowCollector<Boolean> {
    /**
     * Calls onValue inside the collector for every value it receives.
     */
    override suspend fun emit(value: Boolean) {
        onValue(value)
    }
}
