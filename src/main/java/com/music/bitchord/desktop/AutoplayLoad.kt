/*
 * Forwards its fourteen arguments, in the same order, to loadAutoplaySongs, which gets the session
 * history, queue, repeat and autoplay settings, the seed and job state, persistence, the playback
 * engine reference, the party sync holder and the party autoplay mutex.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * The mutex and job state pass through untouched; this function takes no lock and starts no
 * coroutine itself.
 */
private fun autoplayLoad(
    sessionSongHistory: List<Song>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    autoplay: MutableState<Boolean>,
    repeatMode: MutableState<DesktopRepeatMode>,
    dontRepeatSuggestions: MutableState<Boolean>,
    liveQueue: MutableState<DesktopQueue>,
    autoplaySeed: MutableState<String?>,
    autoplayJob: MutableState<Job?>,
    partyAutoplayLock: Mutex,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    history: MutableState<List<Song>>,
) {
    // The last parameter of loadAutoplaySongs keeps its default value.
    loadAutoplaySongs(
        sessionSongHistory,
        scope,
        selectedSong,
        autoplay,
        repeatMode,
        dontRepeatSuggestions,
        liveQueue,
        autoplaySeed,
        autoplayJob,
        partyAutoplayLock,
        persistence,
        playbackEngine,
        partySyncHolder,
        history,
    )
}
