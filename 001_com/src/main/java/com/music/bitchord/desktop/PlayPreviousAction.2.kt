package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Zero-argument action that forwards to playPrevious with the state captured at construction.
 */
private class PlayPreviousAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>
) : () -> Unit {
    /**
     * Engine is passed as its holder, so it may be assigned later.
     */
    override fun invoke() = playPrevious(
        playbackEngine, partySyncHolder, liveQueue, persistence, scope, selectedSong, history
    )
}
