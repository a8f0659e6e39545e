package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Function reference to [playNext], carrying the state it needs.
 */
private class PlayNextAction(
    private val liveQueue: MutableState<DesktopQueue>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
    private val repeatMode: MutableState<DesktopRepeatMode>,
    private val autoplay: MutableState<Boolean>,
    private val sessionSongHistory: List<Song>,
    private val dontRepeatSuggestions: MutableState<Boolean>,
    private val autoplaySeed: MutableState<String?>,
    private val autoplayJob: MutableState<Job?>,
    private val partyAutoplayLock: Mutex
) : () -> Unit {
    /**
     * Passes the state holders rather than their values, so each call works from the current
     * queue, repeat and autoplay settings. The engine goes in as its Ref holder, so it can be
     * assigned after this action is built.
     */
    override fun invoke() = playNext(
        liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history,
        repeatMode, autoplay, sessionSongHistory, dontRepeatSuggestions, autoplaySeed, autoplayJob,
        partyAutoplayLock
    )
}
