package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Like the play and pause actions, the ref is forwarded as is, so the current engine is used.
 */
private class MprisToggleAction(
    private val partySync: DesktopPartySync,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine>,
) : () -> Unit {

    override fun invoke() {
        togglePlayPauseFromUser(
            partySync = partySync,
            playbackEngine = playbackEngine,
        )
    }
}
