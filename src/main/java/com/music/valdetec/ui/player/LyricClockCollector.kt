package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.flow.FlowCollector

internal class LyricClockCollector(
    private val engine: LyricClock,
    private val clock: MutableLongState,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Pair the sampled position with the current monotonic time.
        engine.hold(value, nanosToMs(System.nanoTime()))
        // Written after hold, so the engine already has this position when clock changes.
        clock.longValue = value
    }
}
