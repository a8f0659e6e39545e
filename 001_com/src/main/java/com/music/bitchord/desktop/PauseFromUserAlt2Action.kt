package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Same call as PauseFromUserAction, kept as a separate callback instance.
 */
internal class PauseFromUserAlt2Action(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySync: DesktopPartySync
) : () -> Unit {
    override fun invoke() = pauseFromUser(playbackEngine, partySync)
}
