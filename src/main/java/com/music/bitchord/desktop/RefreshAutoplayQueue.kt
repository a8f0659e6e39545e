/*
 * Decides whether the autoplay suggestion queue should be reloaded and, when it should, clears the
 * previous prefetch bookkeeping and passes every piece of shared state on to loadAutoplaySongs.
 * DesktopAutoplay.queueNeedsRefresh makes the decision from four inputs: whether autoplay is
 * enabled for the current party state, whether repeat-all is on, the queue position and size, and
 * whether a prefetch job is still running.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.music.valdetec.desktop.DesktopListenTogether
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

internal fun refreshAutoplayQueue(
    sessionSongHistory: List<Song>,
    scope: CoroutineScope,
    partyState: State<DesktopListenTogether.State>,
    autoplayJob: MutableState<Job?>,
    autoplaySeed: MutableState<String?>,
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
    val currentId = selectedSong.value?.videoId
    val shouldRefresh = DesktopAutoplay.queueNeedsRefresh(
        enabled        = DesktopAutoplay.enabled(partyState.value, autoplay.value),
        repeatAll      = repeatMode.value == DesktopRepeatMode.ALL,
        queueIndex     = liveQueue.value.index,
        queueSize      = liveQueue.value.songs.size,
        prefetchStarted = autoplayJob.value?.isActive == true,
    )
    // The function returns here unless a refresh is needed, a song is selected and the stored seed
    // equals that song's id. A null seed, or a seed left over from a different song, therefore
    // skips the reload.
    if (!shouldRefresh || currentId == null || autoplaySeed.value != currentId) return
    // The job and seed are cleared before loading so that loadAutoplaySongs starts from empty
    // bookkeeping. The old job reference is only dropped here and is not cancelled.
    autoplayJob.value = null
    autoplaySeed.value = null
    loadAutoplaySongs(
        songHistory           = sessionSongHistory,
        scope                 = scope,
        selectedSong          = selectedSong,
        autoplay              = autoplay,
        repeatMode            = repeatMode,
        dontRepeatSuggestions = dontRepeatSuggestions,
        liveQueue             = liveQueue,
        autoplaySeed          = autoplaySeed,
        autoplayJob           = autoplayJob,
        partyAutoplayLock     = partyAutoplayLock,
        persistence           = persistence,
        playbackEngine        = playbackEngine,
        partySyncHolder       = partySyncHolder,
        history               = history,
    )
}
