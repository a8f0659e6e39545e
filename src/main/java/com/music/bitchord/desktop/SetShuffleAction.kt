package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Turns queue shuffle on or off. */
class SetShuffleAction(
    private val persistence: DesktopPersistence,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val shuffle: MutableState<Boolean>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val preShuffleOrder: MutableState<List<String>?>,
) : (Boolean) -> Unit {

    /**
     * This class keeps no state of its own.
     * The holders themselves are passed, not their values, so each call sees the current shuffle,
     * queue and pre-shuffle order.
     */
    override fun invoke(enabled: Boolean) {
        // The argument order must match setShuffle's parameters, with the requested flag last.
        setShuffle(persistence, partySyncHolder, shuffle, liveQueue, preShuffleOrder, enabled)
    }
}
