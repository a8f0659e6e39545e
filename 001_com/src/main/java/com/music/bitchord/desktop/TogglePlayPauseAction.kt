package com.music.bitchord.desktop

import kotlin.jvm.internal.Ref

/**
 * Passes the holder, not its current engine, so the callback sees later replacements.
 */
fun togglePlayPauseAction(
    partySync: DesktopPartySync?,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
): () -> Unit = {
    togglePlayPauseFromUser(partySync, playbackEngine)
}
