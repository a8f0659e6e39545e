/*
 * Serves as a gate in front of loadAutoplaySongs. It reads the party state once and checks it
 * against the supplier id. When the check passes, it passes the caller's queue, history, lock,
 * engine and party-sync holders through unchanged, so all changes to playback state happen inside
 * that loader.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopListenTogether
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Reloads autoplay only when in a party with autoplay on and this client's member id matches the
 * supplier id; otherwise nothing changes.
 */
internal fun checkPartyAutoplay(
    partyAutoplaySupplier: String?,
    partyState: State<DesktopListenTogether.State>,
    autoplayJob: MutableState<Job?>,
    autoplaySeed: MutableState<String?>,
    sessionSongHistory: List<Song>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    autoplay: MutableState<Boolean>,
    repeatMode: MutableState<DesktopRepeatMode>,
    dontRepeatSuggestions: MutableState<Boolean>,
    liveQueue: MutableState<DesktopQueue>,
    partyAutoplayLock: Mutex,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    history: MutableState<List<Song>>,
) {
    // The state is read into one snapshot so that all three checks below see the same party state.
    val ps = partyState.value
    // If ps.you is null, the id check passes only when partyAutoplaySupplier is also null.
    if (ps.inParty &&
        ps.playback.autoplayEnabled &&
        partyAutoplaySupplier == ps.you?.memberId
    ) {
        // Cancel any running prefetch and clear its seed first, so only the load started below is
        // current.
        autoplayJob.value?.cancel(); autoplayJob.value = null
        autoplaySeed.value = null
        // Unlike refreshAutoplayQueue, this makes no queue-position or seed check, so a qualifying
        // call reloads even when suggestions for the current track are already loaded.
        loadAutoplaySongs(
            songHistory        = sessionSongHistory,
            scope              = scope,
            selectedSong       = selectedSong,
            autoplay           = autoplay,
            repeatMode         = repeatMode,
            dontRepeatSuggestions = dontRepeatSuggestions,
            liveQueue          = liveQueue,
            autoplaySeed       = autoplaySeed,
            autoplayJob        = autoplayJob,
            partyAutoplayLock  = partyAutoplayLock,
            persistence        = persistence,
            playbackEngine     = playbackEngine,
            partySyncHolder    = partySyncHolder,
            history            = history,
        )
    }
}
