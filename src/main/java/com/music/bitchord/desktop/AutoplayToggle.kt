package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref
import com.music.bitchord.data.model.Song

/** Reference to [setAutoplay] bound to the captured app state; takes the new autoplay flag. */
internal class AutoplayToggle(
    private val persistence: DesktopPersistence,
    private val autoplay: MutableState<Boolean>,
    private val autoplayJob: MutableState<Job?>,
    private val autoplaySeed: MutableState<String?>,
    private val sessionSongHistory: List<Song>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val repeatMode: MutableState<DesktopRepeatMode>,
    private val dontRepeatSuggestions: MutableState<Boolean>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val partyAutoplayLock: Mutex,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val history: MutableState<List<Song>>,
) : (Boolean) -> Unit {
    /**
     * Every call forwards the same captured holders, and only enabled changes between calls. The
     * MutableState and Ref holders are shared references, so setAutoplay sees their current
     * contents.
     */
    override fun invoke(enabled: Boolean) {
        // Nothing happens here beyond forwarding. Persistence, job handling and locking are left
        // to setAutoplay.
        setAutoplay(
            persistence,
            autoplay,
            autoplayJob,
            autoplaySeed,
            sessionSongHistory,
            scope,
            selectedSong,
            repeatMode,
            dontRepeatSuggestions,
            liveQueue,
            partyAutoplayLock,
            playbackEngine,
            history,
            enabled,
        )
    }
}
