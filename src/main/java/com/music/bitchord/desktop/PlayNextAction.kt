package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Packs everything playNext needs into a plain () -> Unit callback. State holders are captured,
 * not their values, so each call sees current contents.
 */
internal class PlayNextAction(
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
     * Mirrors the MediaNext branch of DesktopShortcutHandler with the same values.
     * Arguments are positional, so swapping autoplay and dontRepeatSuggestions, both
     * MutableState<Boolean>, would still compile.
     * partyAutoplayLock only serialises work if every caller shares this same Mutex instance.
     */
    override fun invoke() {
        playNext(
            liveQueue,
            persistence,
            playbackEngine,
            partySyncHolder,
            scope,
            selectedSong,
            history,
            repeatMode,
            autoplay,
            sessionSongHistory,
            dontRepeatSuggestions,
            autoplaySeed,
            autoplayJob,
            partyAutoplayLock
        )
    }
}
