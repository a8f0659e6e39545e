package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.radio
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import com.music.valdetec.desktop.DesktopListenTogether

/** The sleep timer's lengths, in minutes; after the last one comes "at the end of the track". */
private val SLEEP_TIMER_STEPS = listOf(15, 30, 45, 60)

/** Plays the queue's entry [index]: it becomes the selected song and the newest of the history. */
internal fun valdeTecDesktopAppPlayQueueIndex(
    liveQueue: MutableState<DesktopQueue>,
    persistence: DesktopPersistence,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
    index: Int,
) {
    val song = liveQueue.value.songs.getOrNull(index) ?: return
    liveQueue.value = liveQueue.value.copy(index = index)
    scope.launch {
        playSongAndScrobble(song, persistence, partySyncHolder, liveQueue, selectedSong, history)
        playbackEngine.element?.load(song)
    }
}

/**
 * The song after the current one. Past the end: the first under repeat-all, else the radio songs autoplay
 * adds (once a load under way has ended); with autoplay off, nothing.
 */
internal fun playNext(
    liveQueue: MutableState<DesktopQueue>,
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
) {
    val queue = liveQueue.value
    when {
        queue.index + 1 < queue.songs.size ->
            valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, queue.index + 1)
        repeatMode.value == DesktopRepeatMode.ALL ->
            valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, 0)
        autoplay.value -> scope.launch {
            autoplayJob.value?.join()
            val next = liveQueue.value.index + 1
            if (next < liveQueue.value.songs.size) valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, next)
            else loadAutoplaySongs(
                sessionSongHistory, scope, selectedSong, autoplay, repeatMode, dontRepeatSuggestions, liveQueue, autoplaySeed,
                autoplayJob, partyAutoplayLock, persistence, playbackEngine, partySyncHolder, history, playWhenLoaded = true,
            )
        }
    }
}

/** The song before the current one; at the start of the queue, the current one from its start. */
internal fun playPrevious(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    liveQueue: MutableState<DesktopQueue>,
    persistence: DesktopPersistence,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>,
) {
    val index = liveQueue.value.index
    if (index > 0) valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, index - 1)
    else {
        playbackEngine.element?.seek(0)
        partySyncHolder[0]?.onLocalIntent()
    }
}

/**
 * Adds the radio songs of the selected song (YouTube Music's watch queue) to the end of the queue, one load
 * at a time; none already queued and, with [dontRepeatSuggestions], none heard this session. With
 * [playWhenLoaded] the first added one plays.
 */
internal fun loadAutoplaySongs(
    songHistory: List<Song>,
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
    playWhenLoaded: Boolean = false,
) {
    val seed = selectedSong.value ?: return
    if (!DesktopAutoplay.enabled(DesktopListenTogether.state.value, autoplay.value) || repeatMode.value == DesktopRepeatMode.ALL || autoplayJob.value?.isActive == true) return
    autoplaySeed.value = seed.videoId
    autoplayJob.value = scope.launch {
        partyAutoplayLock.withLock {
            val queued = liveQueue.value.songs.map { it.videoId }.toSet()
            val heard = if (dontRepeatSuggestions.value) songHistory.map { it.videoId }.toSet() else emptySet()
            val added = runCatching { YtMusicRepository.radio(seed.videoId) }
                .onFailure { DesktopTrackLog.log("autoplay: no radio for '${seed.title}': ${it.message}") }
                .getOrNull().orEmpty().filter { it.videoId !in queued && it.videoId !in heard }.distinctBy { it.videoId }
            if (added.isEmpty()) return@withLock
            liveQueue.value = liveQueue.value.copy(songs = liveQueue.value.songs + added)
            saveQueue(persistence, liveQueue)
            if (playWhenLoaded) {
                valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, liveQueue.value.index + 1)
            } else {
                partySyncHolder[0]?.onLocalIntent()
            }
            // In a party the songs count once the party's queue holds them; the next load waits for that.
            if (DesktopListenTogether.state.value.inParty) withTimeoutOrNull(10_000) { topUpPartyAutoplayState(added.first().videoId) }
        }
    }
}

/** Moves the queue entry [from] to [to]; the playing entry stays the playing one. */
internal fun valdeTecDesktopAppMoveInQueue(partySyncHolder: Array<DesktopPartySync?>, liveQueue: MutableState<DesktopQueue>, persistence: DesktopPersistence, from: Int, to: Int) {
    val queue = liveQueue.value
    if (from !in queue.songs.indices || to !in queue.songs.indices) return
    val songs = queue.songs.toMutableList().apply { add(to, removeAt(from)) }
    val index = when {
        queue.index == from -> to
        queue.index in (from + 1)..to -> queue.index - 1
        queue.index in to until from -> queue.index + 1
        else -> queue.index
    }
    liveQueue.value = DesktopQueue(songs, index)
    saveQueue(persistence, liveQueue)
    partySyncHolder[0]?.onLocalIntent()
}

/** Takes the entry [index] out of the queue; what plays goes on, and next is the entry after the removed one. */
internal fun valdeTecDesktopAppRemoveFromQueue(partySyncHolder: Array<DesktopPartySync?>, liveQueue: MutableState<DesktopQueue>, persistence: DesktopPersistence, index: Int) {
    val queue = liveQueue.value
    if (index !in queue.songs.indices) return
    liveQueue.value = DesktopQueue(queue.songs.filterIndexed { i, _ -> i != index }, if (index <= queue.index) queue.index - 1 else queue.index)
    saveQueue(persistence, liveQueue)
    partySyncHolder[0]?.onLocalIntent()
}

/** Empties the queue but for the playing song. */
internal fun valdeTecDesktopAppClearQueue(partySyncHolder: Array<DesktopPartySync?>, liveQueue: MutableState<DesktopQueue>, persistence: DesktopPersistence) {
    val current = liveQueue.value.songs.getOrNull(liveQueue.value.index)
    liveQueue.value = if (current == null) DesktopQueue() else DesktopQueue(listOf(current), 0)
    saveQueue(persistence, liveQueue)
    partySyncHolder[0]?.onLocalIntent()
}

/**
 * Shuffle on: the playing song first, the rest in random order, the order before kept in [preShuffleOrder].
 * Off: that order comes back (songs added since go last).
 */
internal fun setShuffle(
    persistence: DesktopPersistence,
    partySyncHolder: Array<DesktopPartySync?>,
    shuffle: MutableState<Boolean>,
    liveQueue: MutableState<DesktopQueue>,
    preShuffleOrder: MutableState<List<String>?>,
    enabled: Boolean,
) {
    shuffle.value = enabled
    val queue = liveQueue.value
    val current = queue.songs.getOrNull(queue.index)
    if (enabled) {
        if (preShuffleOrder.value == null) preShuffleOrder.value = queue.songs.map { it.videoId }
        val rest = queue.songs.filterIndexed { i, _ -> i != queue.index }.shuffled()
        liveQueue.value = if (current == null) DesktopQueue(rest) else DesktopQueue(listOf(current) + rest, 0)
    } else {
        val order = preShuffleOrder.value ?: return
        val songs = queue.songs.sortedBy { song -> order.indexOf(song.videoId).takeIf { it >= 0 } ?: Int.MAX_VALUE }
        preShuffleOrder.value = null
        liveQueue.value = DesktopQueue(songs, if (current == null) -1 else songs.indexOf(current))
    }
    saveQueue(persistence, liveQueue)
    partySyncHolder[0]?.onLocalIntent()
}

internal fun valdeTecDesktopAppSeekPlayer(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    partySyncHolder: Array<DesktopPartySync?>,
    playback: State<DesktopPlaybackState>,
    position: Long,
) {
    playbackEngine.element?.seek(position.coerceIn(0, playback.value.durationMs.coerceAtLeast(0)))
    partySyncHolder[0]?.onLocalIntent()
}

internal fun playFromUser(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>, partySync: DesktopPartySync?) {
    playbackEngine.element?.play()
    partySync?.onLocalIntent()
}

internal fun pauseFromUser(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>, partySync: DesktopPartySync?) {
    playbackEngine.element?.pause()
    partySync?.onLocalIntent()
}

internal fun togglePlayPauseFromUser(partySync: DesktopPartySync?, playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>) {
    val engine = playbackEngine.element ?: return
    if (engine.state.value.isPlaying) pauseFromUser(playbackEngine, partySync) else playFromUser(playbackEngine, partySync)
}

/** Off, 15, 30, 45, 60 minutes, at the end of the track, off again. */
internal fun cycleSleepTimer(sleepAfterTrack: State<Boolean>, sleepTimerMinutes: State<Int?>) {
    val minutes = sleepTimerMinutes.value
    when {
        sleepAfterTrack.value -> DesktopSleepTimer.cancel()
        minutes == null -> DesktopSleepTimer.start(SLEEP_TIMER_STEPS.first())
        minutes >= SLEEP_TIMER_STEPS.last() -> DesktopSleepTimer.stopAfterTrack()
        else -> DesktopSleepTimer.start(SLEEP_TIMER_STEPS.first { it > minutes })
    }
}
