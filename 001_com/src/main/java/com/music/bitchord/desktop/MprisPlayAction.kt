package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * The engine ref is passed on unread, so the engine is resolved per call.
 */
private class MprisPlayAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine>,
    private val partySync: DesktopPartySync,
) : () -> Unit {

    override fun invoke() {
        playFromUser(playbackEngine = playbackEngine, partySync = partySync)
    }
}
