package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument callback; state is captured as holders, so each invocation sees their current
 * contents.
 */
fun playPreviousAction(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    liveQueue: MutableState<DesktopQueue?>,
    persistence: DesktopPersistence,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
): () -> Unit = {
    playPrevious(playbackEngine, partySyncHolder, liveQueue, persistence, scope, selectedSong, history)
}
