package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Wraps playNext as a no-argument callback for UI handlers. Holders are captured, so each call
 * sees current values; sessionSongHistory is a plain List, captured as passed here.
 */
fun playNextAction(
    liveQueue: MutableState<DesktopQueue?>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    repeatMode: MutableState<DesktopRepeatMode>,
    autoplay: MutableState<Boolean>,
    sessionSongHistory: List<Song>,
    dontRepeatSuggestions: MutableState<Boolean>,
    autoplaySeed: MutableState<String?>,
    autoplayJob: MutableState<Job?>,
    partyAutoplayLock: Mutex,
): () -> Unit = {
    playNext(
        liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history,
        repeatMode, autoplay, sessionSongHistory, dontRepeatSuggestions, autoplaySeed,
        autoplayJob, partyAutoplayLock,
    )
}
