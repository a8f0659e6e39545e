package com.music.bitchord.desktop

import TestStandIns
import com.music.bitchord.data.model.Song
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.pow
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Plays songs of the YouTube Music stand-in through the engine: resolved by DesktopMusicSources
 * and the stream resolver, decoded by FFmpeg, written to ALSA's default PCM, which the tests'
 * asound.conf (ALSA_CONFIG_PATH, set by the pom) turns into the file target/alsa-out.raw.
 */
class DesktopPlaybackEngineTest {
    private val engine = DesktopPlaybackEngine()
    // The stand-in's songs are 5-second tones.
    private val song = Song("YvMIHa-2o76", "Luna de Terciopelo", "Luis Miguel", null, durationSeconds = 242)

    init {
        TestStandIns.innertubeUrl
    }

    @AfterTest
    fun release() = engine.shutdown()

    private fun await(what: String, check: (DesktopPlaybackState) -> Boolean) = runBlocking {
        runCatching { withTimeout(15_000) { engine.state.first(check) } }
            .getOrElse { throw AssertionError("waited for $what; state ${engine.state.value}") }
    }

    @Test
    fun playsASongResolvedThroughTheStandInToItsEnd() {
        engine.load(song)
        val playing = await("playing") { it.isPlaying && it.positionMs >= 1000 }
        assertEquals(song, playing.song)
        assertEquals("youtube", playing.streamSourceId)
        assertEquals(44_100, playing.streamFormat?.sampleRateHz)
        assertTrue(playing.durationMs in 4_900..5_100, "duration ${playing.durationMs}")
        val end = await("the end") { it.ended }
        assertTrue(!end.isPlaying && end.positionMs == end.durationMs)
    }

    @Test
    fun pausesAndResumes() {
        engine.load(song)
        await("playing") { it.positionMs >= 500 }
        engine.pause()
        val paused = await("paused") { !it.isPlaying }.positionMs
        Thread.sleep(500)
        assertTrue(abs(engine.state.value.positionMs - paused) < 100, "moved while paused")
        engine.play()
        await("resumed") { it.isPlaying && it.positionMs >= paused + 400 }
    }

    @Test
    fun seeks() {
        engine.load(song)
        await("playing") { it.positionMs >= 300 }
        engine.seek(3_500)
        val after = await("the seek") { it.seeks == 1 && !it.awaitingAudio && it.positionMs >= 3_600 }
        assertTrue(after.positionMs < 4_500, "at ${after.positionMs}")
        await("the end") { it.ended }
    }

    @Test
    fun theSongsToneReachesTheDeviceAndVolumeScalesIt() {
        engine.load(song)
        val at = await("playing") { it.positionMs >= 1_000 }.positionMs
        val (hz, peak) = lastOfDevice()
        // The stand-in's tone: one of 24 semitones from 220 Hz, picked by the video id, at 0.4 of full scale.
        val tone = 220.0 * 2.0.pow(Math.floorMod(song.videoId.hashCode(), 24) / 12.0)
        assertTrue(abs(hz - tone) < tone * 0.05, "heard $hz Hz, want $tone")
        assertTrue(abs(peak - 0.4) < 0.04, "peak $peak")
        engine.setVolume(0.5f)
        await("half volume") { it.volume == 0.5f && it.positionMs >= at + 700 }
        assertTrue(abs(lastOfDevice().second - 0.2) < 0.02, "peak at half volume")
    }
}

// Frequency (from zero crossings) and peak of the left channel over the last 0.1 s the device got.
internal fun lastOfDevice(): Pair<Double, Double> {
    val bytes = File("target/alsa-out.raw").readBytes()
    val frames = 4_410
    val whole = bytes.size / 4 * 4
    val left = ByteBuffer.wrap(bytes, whole - frames * 4, frames * 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        .let { b -> DoubleArray(frames) { b.get(it * 2) / 32767.0 } }
    val rises = (1 until frames).count { left[it - 1] < 0 && left[it] >= 0 }
    return rises / 0.1 to left.maxOf { abs(it) }
}
