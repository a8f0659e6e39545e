package com.music.bitchord.desktop

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/**
 * Returns a callback that forwards each requested position to seekPlayer.
 */
fun seekPlayerAction(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    playback: State<DesktopPlaybackState>,
): (Long) -> Unit = { position ->
    seekPlayer(playbackEngine, partySyncHolder, playback, position)
}
