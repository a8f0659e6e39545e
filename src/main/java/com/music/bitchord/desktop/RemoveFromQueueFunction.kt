package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Function object that forwards to [valdeTecDesktopAppRemoveFromQueue]. */
internal class RemoveFromQueueFunction(
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
) : (Int) -> Unit {
    /** Removes the queue entry at [index]. */
    override fun invoke(index: Int) {
        // index is forwarded unchanged. The party sync goes through its array holder, so a later
        // assignment is seen.
        valdeTecDesktopAppRemoveFromQueue(partySyncHolder, liveQueue, persistence, index)
    }
}
