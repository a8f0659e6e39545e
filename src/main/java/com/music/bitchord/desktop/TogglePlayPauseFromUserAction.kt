/*
 * Packages togglePlayPauseFromUser as a no-argument callback; unlike its siblings, it takes party
 * sync first and the engine holder second.
 */
package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

internal class TogglePlayPauseFromUserAction(
    private val partySync: DesktopPartySync,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>
) : () -> Unit {
    override fun invoke() = togglePlayPauseFromUser(partySync, playbackEngine)
}
