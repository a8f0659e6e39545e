package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Binds every input playNext needs so it can be handed around as a no-argument callback; holders
 * are passed, not their contents, so each invoke sees current values.
 */
private class PlayNextAction(
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
    private val repeatMode: MutableState<DesktopRepeatMode>,
    private val autoplay: MutableState<Boolean>,
    private val sessionSongHistory: MutableList<Song>,
    private val dontRepeatSuggestions: MutableState<Boolean>,
    private val autoplaySeed: MutableState<String?>,
    private val autoplayJob: MutableState<Job?>,
    private val partyAutoplayLock: Mutex,
) : () -> Unit {
    /**
     * autoplay and dontRepeatSuggestions share a type, so swapping them still compiles; keep
     * playNext's parameter order.
     */
    override fun invoke() = playNext(
        liveQueue, persistence, playbackEngine, partySyncHolder, scope, 
        selectedSong, history, repeatMode, autoplay, sessionSongHistory, 
        dontRepeatSuggestions, autoplaySeed, autoplayJob, partyAutoplayLock,
    )
}
