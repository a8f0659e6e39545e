package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Same call as PlayFromUserAction, kept as a separate callback instance.
 */
internal class PlayFromUserAltAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySync: DesktopPartySync
) : () -> Unit {
    override fun invoke() = playFromUser(playbackEngine, partySync)
}
