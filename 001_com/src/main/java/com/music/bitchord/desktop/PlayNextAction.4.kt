package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Engine and party sync come in mutable boxes (an ObjectRef and an array slot), so each call uses
 * whatever instance is stored then, which may be null. sessionSongHistory is passed by reference,
 * so its other holders see any changes made here.
 */
internal class PlayNextAction(
    private val liveQueueState: MutableState<DesktopQueue?>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSongState: MutableState<Song?>,
    private val historyState: MutableState<List<Song>>,
    private val repeatModeState: MutableState<DesktopRepeatMode>,
    private val autoplayState: MutableState<Boolean>,
    private val sessionSongHistory: MutableList<Song>,
    private val dontRepeatSuggestionsState: MutableState<Boolean>,
    private val autoplaySeedState: MutableState<String>,
    private val autoplayJobState: MutableState<Job?>,
    private val partyAutoplayLock: Mutex,
) : () -> Unit {
    /**
     * partyAutoplayLock only serialises work if every caller shares this same Mutex instance.
     */
    override fun invoke() =
        valdeTecDesktopAppPlayNext(
            liveQueueState,
            persistence,
            playbackEngine,
            partySyncHolder,
            scope,
            selectedSongState,
            historyState,
            repeatModeState,
            autoplayState,
            sessionSongHistory,
            dontRepeatSuggestionsState,
            autoplaySeedState,
            autoplayJobState,
            partyAutoplayLock,
        )
}
