package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import com.music.valdetec.data.listentogether.PartyTrack
import com.music.valdetec.data.listentogether.partyQueueIndexOf
import com.music.valdetec.desktop.DesktopListenTogether
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * Keeps this program's playback in step with the party: each new party state becomes the queue and what
 * plays here; the user's own changes go to the party as intents ([onLocalIntent]). Outside a party it does nothing.
 */
class DesktopPartySync(
    scope: CoroutineScope,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
    private val persistence: DesktopPersistence,
) {
    private val report: () -> JsonObject? = ::report
    /** The party state applied last: one applied again changes nothing. */
    private var applied: DesktopListenTogether.State? = null
    /** Server time of this program's last intent: a state from before the server had it is not applied. */
    @Volatile private var intentAtServerMs = 0L
    private val job = scope.launch { DesktopListenTogether.state.collect { apply(it) } }

    init {
        DesktopListenTogether.report = report
    }

    private fun apply(state: DesktopListenTogether.State) {
        val playback = state.playback
        val videoId = playback.videoId
        if (!state.inParty || videoId == null || playback.atServerMs < intentAtServerMs) return
        if (state.copy(connection = DesktopListenTogether.Connection.LIVE) == applied) return
        applied = state.copy(connection = DesktopListenTogether.Connection.LIVE)
        val engine = playbackEngine.element ?: return
        val songs = state.queue.items.map { Song(it.videoId, it.title, it.artist, it.thumbnailUrl) }
        val index = partyQueueIndexOf(state.queue, playback, videoId)
        val song = songs.getOrNull(index) ?: return
        liveQueue.value = DesktopQueue(songs, index)
        saveQueue(persistence, liveQueue)
        // Where the party is now: its position, plus the server time gone by since, while it plays.
        val position = playback.positionMs +
            if (playback.playing) (DesktopListenTogether.clock.now() - playback.atServerMs).coerceAtLeast(0) else 0
        val now = engine.state.value
        if (now.song?.videoId != videoId) {
            selectedSong.value = song
            history.value = (listOf(song) + history.value.filter { it.videoId != videoId }).take(50)
            persistence.saveHistory(history.value)
            engine.load(song, position, playWhenReady = playback.playing)
            return
        }
        if (abs(livePosition(now) - position) > 2_000) engine.seek(position)
        if (playback.playing && !now.isPlaying) engine.play()
        if (!playback.playing && now.isPlaying) engine.pause()
    }

    /** Tells the party what this program plays now: the queue, the current entry, its position and play state. */
    fun onLocalIntent() {
        if (!DesktopListenTogether.state.value.inParty) return
        val queue = liveQueue.value
        val song = queue.songs.getOrNull(queue.index) ?: return
        val now = playbackEngine.element?.state?.value
        // A song that is about to load starts from its beginning, playing.
        val loaded = now?.song?.videoId == song.videoId
        intentAtServerMs = DesktopListenTogether.clock.now()
        DesktopListenTogether.sendIntent(buildJsonObject {
            put("type", "intent")
            put("queue", DesktopListenTogether.json.encodeToJsonElement(queue.songs.map { PartyTrack(it.videoId, it.title, it.artist, it.thumbnailUrl) }))
            put("index", queue.index)
            put("videoId", song.videoId)
            put("positionMs", if (loaded) livePosition(now!!) else 0)
            put("playing", if (loaded) now!!.isPlaying else true)
        })
    }

    private fun report(): JsonObject? {
        val now = playbackEngine.element?.state?.value ?: return null
        return buildJsonObject {
            put("videoId", now.song?.videoId)
            put("positionMs", livePosition(now))
            put("playing", now.isPlaying)
        }
    }

    private fun livePosition(state: DesktopPlaybackState): Long =
        state.positionMs + if (state.isPlaying) (System.nanoTime() - state.positionSampledAtNanos) / 1_000_000 else 0

    fun stop() {
        job.cancel()
        if (DesktopListenTogether.report === report) DesktopListenTogether.report = { null }
    }
}
