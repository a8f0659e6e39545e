package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

/** The app's playback functions over a real engine, against the YouTube Music stand-in (songs are 5 s tones). */
class DesktopAppPlaybackTest {
    private val engine = DesktopPlaybackEngine()
    private val playbackEngine = Ref.ObjectRef<DesktopPlaybackEngine?>().apply { element = engine }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val persistence = DesktopPersistence()
    private val liveQueue = mutableStateOf(DesktopQueue())
    private val selectedSong = mutableStateOf<Song?>(null)
    private val history = mutableStateOf(emptyList<Song>())
    private val repeatMode = mutableStateOf(DesktopRepeatMode.OFF)
    private val songs = listOf("YvMIHa-2o76", "mfXfKm-r5kJ", "1VrT_1FJors", "6ILi8IHn5kx", "yy-KV5zjR3j", "twdTKWTddB_")
        .map { Song(it, it, "Luis Miguel", null) }

    init {
        TestStandIns.accountUrl
        TestStandIns.innertubeUrl
    }

    @AfterTest
    fun release() {
        scope.cancel()
        DesktopSleepTimer.cancel()
        engine.shutdown()
    }

    private fun play(index: Int) {
        liveQueue.value = DesktopQueue(songs.take(3), index)
        // The song may be playing already: waiting for it to be selected again lets no late load of it follow.
        selectedSong.value = null
        valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, scope, selectedSong, history, index)
        await("${songs[index].title} playing") { selectedSong.value == songs[index] && it.song == songs[index] && it.isPlaying }
    }

    private fun next() = playNext(
        liveQueue, persistence, playbackEngine, scope, selectedSong, history, repeatMode, mutableStateOf(false), emptyList(),
        mutableStateOf(true), mutableStateOf(null), mutableStateOf<Job?>(null), Mutex(),
    )

    private fun await(what: String, check: (DesktopPlaybackState) -> Boolean) = runBlocking {
        runCatching { withTimeout(15_000) { engine.state.first(check) } }
            .getOrElse { throw AssertionError("waited for $what; state ${engine.state.value}") }
    }

    @Test
    fun nextAndPreviousAtTheEndsOfTheQueueInEachRepeatMode() {
        // Past the last song: nothing under off and repeat-one (autoplay off), the first one under repeat-all.
        for (mode in listOf(DesktopRepeatMode.OFF, DesktopRepeatMode.ONE, DesktopRepeatMode.ALL)) {
            repeatMode.value = mode
            play(2)
            next()
            val expected = if (mode == DesktopRepeatMode.ALL) 0 else 2
            await("$mode: song $expected") { it.song == songs[expected] && it.isPlaying }
            assertEquals(expected, liveQueue.value.index, "$mode")
            assertEquals(songs[expected], selectedSong.value)
        }
        // Before the first song, in any mode: the first one again from its start.
        await("one second in") { it.positionMs >= 1_000 }
        playPrevious(playbackEngine, liveQueue, persistence, scope, selectedSong, history)
        await("back at the start") { it.seeks == 1 && it.positionMs < 900 && it.song == songs[0] }
        // Within the queue: the one before, which joins the history first.
        play(2)
        playPrevious(playbackEngine, liveQueue, persistence, scope, selectedSong, history)
        await("the song before") { it.song == songs[1] && it.isPlaying }
        assertEquals(listOf(songs[1], songs[2], songs[0]), history.value.take(3))
    }

    @Test
    fun shuffleKeepsThePlayingSongFirstAndUnshuffleRestoresTheOrder() {
        val shuffle = mutableStateOf(false)
        val preShuffleOrder = mutableStateOf<List<String>?>(null)
        liveQueue.value = DesktopQueue(songs, 3)
        val setShuffle = SetShuffleAction(persistence, shuffle, liveQueue, preShuffleOrder)
        setShuffle(true)
        assertEquals(songs[3], liveQueue.value.songs.first())
        assertEquals(0, liveQueue.value.index)
        assertEquals(songs.toSet(), liveQueue.value.songs.toSet())
        assertEquals(persistence.queue(), liveQueue.value)
        setShuffle(false)
        assertEquals(DesktopQueue(songs, 3), liveQueue.value)
        assertNull(preShuffleOrder.value)
    }

    @Test
    fun moveRemoveAndClearKeepThePlayingEntry() {
        play(1)
        liveQueue.value = DesktopQueue(songs.take(4), 1)
        MoveInQueueFunction(liveQueue, persistence)(3, 0)
        assertEquals(DesktopQueue(listOf(songs[3], songs[0], songs[1], songs[2]), 2), liveQueue.value)
        val remove = RemoveFromQueueFunction(liveQueue, persistence)
        remove(0)
        assertEquals(DesktopQueue(songs.take(3), 1), liveQueue.value)
        // Taking out the playing entry: it plays on, and next is the one that followed it.
        remove(1)
        assertEquals(DesktopQueue(listOf(songs[0], songs[2]), 0), liveQueue.value)
        next()
        await("the song after the removed one") { it.song == songs[2] && it.isPlaying }
        ClearQueueFunction(liveQueue, persistence)()
        assertEquals(DesktopQueue(listOf(songs[2]), 0), persistence.queue())
    }

    @Test
    fun anExpiredSleepTimerPauses() {
        scope.launch { watchSleepTimer(playbackEngine) }
        play(0)
        DesktopSleepTimer.start(0)
        await("paused by the timer") { !it.isPlaying }
        assertTrue(engine.state.value.positionMs < 3_000, "paused at ${engine.state.value.positionMs}")
        assertNull(DesktopSleepTimer.minutes.value)
    }
}
