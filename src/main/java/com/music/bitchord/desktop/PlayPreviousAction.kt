/*
 * Binds playPrevious's seven inputs into a no-argument callback, so a UI handler can fire it
 * without holding the queue, history and engine state itself.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class PlayPreviousAction(
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>
) : () -> Unit {
    override fun invoke() {
        // The engine holder and party-sync array are passed as containers, so playPrevious sees
        // whatever they hold when the callback runs.
        playPrevious(
            playbackEngine,
            partySyncHolder,
            liveQueue,
            persistence,
            scope,
            selectedSong,
            history
        )
    }
}
