package com.music.valdetec.data.lyrics

import TestStandIns
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import stubs.servers.lyricsStandInRequests

/** The lyrics race and each provider's reader, against the lyrics stand-in. */
class LyricsSearchTest {
    private val started = ConcurrentHashMap.newKeySet<LyricsSource>()
    private val results = ConcurrentHashMap<LyricsSource, Boolean>()

    private fun search(
        order: List<LyricsSource>,
        title: String,
        artist: String,
        seconds: Int,
        isrc: String? = null,
        sources: Set<LyricsSource> = order.toSet(),
        prioritizeSyllableSync: Boolean = false,
    ) = runBlocking {
        TestStandIns.lyricsUrl
        coroutineScope {
            lyricsSearch(
                order, title, artist, isrc, "video-$title", seconds * 1000L, null, prioritizeSyllableSync, sources,
                { started += it }, { source, result -> results[source] = result != null }, {},
            )
        }
    }

    @Test
    fun wordTimedBeatsAnEarlierLineTimedWithSyllableSyncFirstElseTheFirstLineTimedWins() {
        lyricsStandInRequests.clear()
        val order = listOf(LyricsSource.LRCLIB, LyricsSource.LRC_RED, LyricsSource.GENIUS)
        val found = search(order, "Luna de Terciopelo (Video Oficial)", "Luis Miguel", 243, prioritizeSyllableSync = true)!!
        assertEquals(LyricsSource.LRC_RED, found.source)
        assertTrue(found.lines.all { it.isWordSynced })
        // Without an ISRC the song was identified once; Genius never started once lyrics were kept.
        assertEquals(1, lyricsStandInRequests.count { it.startsWith("/binilyrics/identify") })
        assertFalse(LyricsSource.GENIUS in started)

        lyricsStandInRequests.clear()
        val lineTimed = search(order, "Luna de Terciopelo", "Luis Miguel", 242, isrc = "MXA019400001")!!
        assertEquals(LyricsSource.LRCLIB, lineTimed.source)
        assertTrue(lyricsStandInRequests.none { it.startsWith("/binilyrics") })
    }

    @Test
    fun plainLyricsComeLastAndAFailingProviderIsNotFound() {
        TestStandIns.lyricsUrl
        val lrcRed = System.getProperty("wiwymusic.lrcred.url")
        System.setProperty("wiwymusic.lrcred.url", "http://127.0.0.1:1")
        try {
            val found = search(listOf(LyricsSource.LRCLIB, LyricsSource.LRC_RED), "Baile en la Plaza", "Orquesta Nube Azul", 221)!!
            assertEquals(LyricsSource.LRCLIB, found.source)
            assertEquals(listOf("Baila, baila en la plaza", "que la noche no se acaba"), found.lines.map { it.text })
            assertTrue(found.lines.all { it.timeMs == 0L })
            assertEquals(false, results[LyricsSource.LRC_RED])
        } finally {
            System.setProperty("wiwymusic.lrcred.url", lrcRed)
        }
        assertNull(search(listOf(LyricsSource.LRCLIB), "Luna de Terciopelo", "Luis Miguel", 200))
    }

    @Test
    fun eachProviderFindsItsSongsInItsForm() {
        val lrclib = search(listOf(LyricsSource.LRCLIB), "Quiet Harbour", "The Paper Lanterns", 258)!!
        assertEquals(listOf(400L to 1800L, 1800L to 3600L, 3600L to 3600L), lrclib.lines.map { it.timeMs to it.endMs })
        assertEquals("The boats are sleeping in the quiet harbour", lrclib.lines[0].text)

        val bini = search(listOf(LyricsSource.BINI_LYRICS), "luna de terciopelo", "LUIS MIGUEL", 241)!!
        assertEquals("te espero en el puerto", bini.lines[1].text)
        assertEquals(LyricWord("espero ", 1850, 2200), bini.lines[1].words[1])
        assertEquals(LyricLine(2300, "(en el puerto)", 3000), bini.lines[1].backing!!.copy(isWordSynced = false, words = emptyList()))
        assertEquals(3800L to 4900L, bini.lines[2].timeMs to bini.lines[2].endMs)

        val lrcRed = search(listOf(LyricsSource.LRC_RED), "Tambor Dormido", "Orquesta Nube Azul", 222)!!
        assertEquals(listOf(LyricLine(500, "眠る太鼓が夢を見る", 2200), LyricLine(2200, "青い雲の下で踊ろう", 4000)), lrcRed.lines)
    }
}
