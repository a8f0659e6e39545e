package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where a download asked for stands. */
sealed interface DesktopDownloadState {
    data object Waiting : DesktopDownloadState
    data object Downloading : DesktopDownloadState
    data class Failed(val message: String) : DesktopDownloadState
}

/** The downloads asked for, saved one at a time in the order asked; each saved song is sent on [finished]. */
object DesktopDownloadQueue {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = Channel<Pair<DesktopDownloadItem, () -> Unit>>(Channel.UNLIMITED)
    private val sequence = AtomicLong()
    private val _items = MutableStateFlow<List<DesktopDownloadItem>>(emptyList())
    private val _finished = MutableSharedFlow<Song>(extraBufferCapacity = 256)

    /** The player's quality, which the app keeps here: a download is no better than what it plays. */
    @Volatile var audioQuality = DesktopAudioQuality.HIGH

    /** The songs waiting or downloading, and those that failed (until asked for again), in the order asked. */
    val items: StateFlow<List<DesktopDownloadItem>> = _items
    val finished: Flow<Song> = _finished

    init {
        scope.launch {
            for ((item, onEnd) in requests) {
                setState(item.sequence, DesktopDownloadState.Downloading)
                val result = runCatching { DesktopDownloadManager.download(item.song, audioQuality.maxKbps) }
                onEnd()
                result
                    .onSuccess {
                        _items.update { list -> list.filterNot { it.sequence == item.sequence } }
                        _finished.emit(item.song)
                    }
                    .onFailure {
                        DesktopTrackLog.log("download of '${item.song.title}' failed: ${it.message}")
                        setState(item.sequence, DesktopDownloadState.Failed(it.message ?: it.toString()))
                    }
            }
        }
    }

    private fun setState(sequence: Long, state: DesktopDownloadState) =
        _items.update { list -> list.map { if (it.sequence == sequence) it.copy(state = state) else it } }

    /** Queues [song] unless it is waiting or downloading already; [onEnd] runs when its download ends, saved or failed. */
    fun enqueue(song: Song, onEnd: () -> Unit = {}): Boolean {
        val item = DesktopDownloadItem(song, DesktopDownloadState.Waiting, sequence.incrementAndGet())
        var queued = false
        _items.update { list ->
            queued = list.none { it.song.videoId == song.videoId && it.state !is DesktopDownloadState.Failed }
            if (queued) list.filterNot { it.song.videoId == song.videoId } + item else list
        }
        if (queued) requests.trySend(item to onEnd)
        return queued
    }
}

/** Downloads [song] unless it is downloaded or on its way; its id stays in [downloadInProgress] until its download ends. */
internal fun downloadSong(downloadInProgress: MutableSet<String>, downloads: MutableState<List<Song>>, song: Song) {
    if (downloads.value.any { it.videoId == song.videoId } || !downloadInProgress.add(song.videoId)) return
    if (!DesktopDownloadQueue.enqueue(song) { downloadInProgress.remove(song.videoId) }) downloadInProgress.remove(song.videoId)
}

/** Downloads each of [songs] that is not downloaded or on its way. */
internal fun downloadAll(downloads: MutableState<List<Song>>, songs: List<Song>) {
    val saved = downloads.value.mapTo(HashSet()) { it.videoId }
    songs.filter { it.videoId !in saved }.forEach { DesktopDownloadQueue.enqueue(it) }
}

/** Deletes [song]'s download; once its file is gone, it leaves [downloads], which are saved. */
internal fun removeDownload(scope: CoroutineScope, persistence: DesktopPersistence, downloads: MutableState<List<Song>>, song: Song) {
    scope.launch {
        if (!withContext(Dispatchers.IO, removeDownloadAction(song))) return@launch
        downloads.value = downloads.value.filterNot { it.videoId == song.videoId }
        persistence.saveDownloads(downloads.value)
    }
}
