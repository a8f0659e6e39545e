package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Function object that forwards to [valdeTecDesktopAppMoveInQueue]. */
internal class MoveInQueueFunction(
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
) : (Int, Int) -> Unit {
    /** Moves the queue entry at [from] to [to]. */
    override fun invoke(from: Int, to: Int) {
        // from and to are both Int, so swapping them would still compile but would move a
        // different entry.
        valdeTecDesktopAppMoveInQueue(partySyncHolder, liveQueue, persistence, from, to)
    }
}
