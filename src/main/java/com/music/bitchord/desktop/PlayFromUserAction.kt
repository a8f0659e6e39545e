/*
 * Packages playFromUser as a no-argument callback bound to the engine holder and party sync.
 */
package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

internal class PlayFromUserAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySync: DesktopPartySync
) : () -> Unit {
    override fun invoke() = playFromUser(playbackEngine, partySync)
}
