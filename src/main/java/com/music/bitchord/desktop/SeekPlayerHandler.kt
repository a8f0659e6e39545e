/*
 * Turns a seek position into a call to valdeTecDesktopAppSeekPlayer. The engine sits in a mutable
 * box and the party sync in a shared array, so each call sees what they hold at that moment,
 * including null.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

internal class SeekPlayerHandler(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val playbackState: State<DesktopPlaybackState>,
) : (Long) -> Unit {
    override fun invoke(position: Long) =
        valdeTecDesktopAppSeekPlayer(playbackEngine, partySyncHolder, playbackState, position)
}
