package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Function reference to the app's set-shuffle handler. */
private class SetShuffleAction(
    private val persistence: DesktopPersistence,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val shuffleDelegate: MutableState<Boolean>,
    private val liveQueueDelegate: MutableState<DesktopQueue?>,
    private val preShuffleOrderDelegate: MutableState<List<String>>,
) : (Boolean) -> Unit {
    /**
     * The holders themselves are passed, not their values, so each call sees the current shuffle,
     * queue and pre-shuffle order.
     */
    override fun invoke(shuffle: Boolean) {
        // The argument order must match setShuffle's parameters, with the requested flag last.
        setShuffle(
            persistence,
            partySyncHolder,
            shuffleDelegate,
            liveQueueDelegate,
            preShuffleOrderDelegate,
            shuffle,
        )
    }
}
