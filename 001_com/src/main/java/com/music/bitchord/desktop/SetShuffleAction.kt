package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Turns queue shuffle on or off. */
class SetShuffleAction(
    private val persistence: DesktopPersistence,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val shuffle: MutableState<Boolean>,
    private val liveQueue: MutableState<DesktopQueue?>,
    private val preShuffleOrder: MutableState<List<String>?>,
) : (Boolean) -> Unit {

    /**
     * This class keeps no state of its own. The five fields are forwarded to setShuffle, with
     * enabled last.
     */
    override fun invoke(enabled: Boolean) {
        setShuffle(persistence, partySyncHolder, shuffle, liveQueue, preShuffleOrder, enabled)
    }
}
