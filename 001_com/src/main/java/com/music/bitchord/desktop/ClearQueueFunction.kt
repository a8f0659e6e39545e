package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/** Function object that forwards to [valdeTecDesktopAppClearQueue]. */
internal class ClearQueueFunction(
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
) : () -> Unit {
    /** Clears the queue. */
    override fun invoke() {
        valdeTecDesktopAppClearQueue(liveQueue, persistence)
    }
}
