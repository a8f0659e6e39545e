package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Keeps the ref rather than the engine, so a later engine swap is still reached.
 */
private class MprisPauseAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine>,
    private val partySync: DesktopPartySync,
) : () -> Unit {

    override fun invoke() {
        pauseFromUser(playbackEngine = playbackEngine, partySync = partySync)
    }
}
