package com.music.bitchord.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import click
import com.music.bitchord.data.model.Song
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import search
import startApp
import waitForText

/** Replay: the plays logged as songs change, the figures of a period, and its view in the app. */
@OptIn(ExperimentalTestApi::class)
class DesktopReplayTest {
    private val log = File.createTempFile("plays", ".jsonl").apply { delete(); deleteOnExit() }
    private val saved = DesktopPlaybackTracker.file.also { DesktopPlaybackTracker.file = log }

    @AfterTest
    fun restore() {
        DesktopPlaybackTracker.file = saved
    }

    /** A play that started [daysAgo]: heard at most the song's length, so for its whole length. */
    private fun play(song: Song, daysAgo: Double) {
        DesktopPlaybackTracker.start(song)
        DesktopPlaybackTracker.onTrackChanged(System.currentTimeMillis() - (daysAgo * 86_400_000).toLong())
    }

    @Test
    fun aPeriodCountsItsPlaysRankedByPlaysThenTimeAndMemberSinceIsTheFirstPlay() {
        val (a, b, c) = listOf("a", "b", "c").map { Song(it, it.uppercase(), "Artista $it", null, durationSeconds = 180) }
        play(a, 40.0)
        play(b, 1.0)
        play(c, 2.0)
        play(b, 0.5)
        val week = DesktopListeningStats.summary(DesktopReplayPeriod.WEEK)
        assertEquals(listOf("b" to 2, "c" to 1), week.rows.map { it.song.videoId to it.plays })
        assertEquals(listOf(1, 2), week.rows.map { it.rank })
        assertEquals("9", week.cards.first().value)
        assertEquals(listOf("b", "a", "c").toSet(), DesktopListeningStats.summary(DesktopReplayPeriod.ALL).rows.map { it.song.videoId }.toSet())
        assertEquals(DesktopPlaybackTracker.plays().first().playedAt, week.memberSince)
    }

    @Test
    fun historysCardsOpenReplayWhoseChartPlays() = runComposeUiTest {
        startApp()
        search("luis miguel")
        click(hasText("Amor en la Bahía"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Amor en la Bahía")).fetchSemanticsNodes().size == 2 }
        click(hasText("Siempre Diciembre"))
        click(hasText("Historial"))
        waitForText("Tu canción")
        click(hasText("Minutos escuchados"))
        waitForText("30 días")
        click(hasText("1"))
        // The chart's first song takes the place of the one playing, which is logged in turn.
        waitUntil(timeoutMillis = 10_000) { DesktopPlaybackTracker.plays().map { it.song.title } == listOf("Amor en la Bahía", "Siempre Diciembre") }
    }
}
