/*
 * Wraps clearing the queue as a no-argument function object. It passes its stored sync array,
 * queue state and persistence to valdeTecDesktopAppClearQueue.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Function object that forwards to [valdeTecDesktopAppClearQueue]. */
internal class ClearQueueFunction(
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
) : () -> Unit {
    /** Clears the queue. */
    override fun invoke() {
        valdeTecDesktopAppClearQueue(partySyncHolder, liveQueue, persistence)
    }
}
