/*
 * Wraps playing a queue entry as a function object that takes an index. It forwards the index with
 * the queue, persistence, engine box, party-sync array, scope, selection and history holders to
 * valdeTecDesktopAppPlayQueueIndex.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/** Function object that forwards to [valdeTecDesktopAppPlayQueueIndex]. */
internal class PlayQueueIndexFunction(
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
) : (Int) -> Unit {
    /** Plays the queue entry at [index]. */
    override fun invoke(index: Int) {
        // The Ref box is passed rather than its element, so the engine stored at call time,
        // possibly null, is what reaches the callee. index is not range-checked here.
        valdeTecDesktopAppPlayQueueIndex(
            liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, index
        )
    }
}
