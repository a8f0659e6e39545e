/*
 * Tests translation and romanization of lyric lines through DesktopPlayerHost, with results given
 * as LyricsTranslationResult and LyricsRomanizationResult. Each call uses a fresh track id so that
 * no cached answer is reused, except in the test that checks the cache after its translation
 * server is stopped. The last test checks that LyricsTranslation.trimCache keeps only the newest
 * cache files.
 */
package com.music.bitchord.desktop

import TestStandIns
import com.music.bitchord.ui.player.LyricsRomanizationResult
import com.music.bitchord.ui.player.LyricsTranslationResult
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.data.lyrics.LyricWord
import com.music.valdetec.data.lyrics.LyricsTranslation
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.servers.baseUrl
import stubs.servers.startTranslateStandIn
import stubs.servers.translateStandInRequests

/** Translating and romanizing the lyrics through DesktopPlayerHost and LyricsTranslation, against the translation stand-in. */
class DesktopLyricsTranslationTest {
    /**
     * English lines, used as the source text for translation.
     */
    private val harbour = listOf(
        "The boats are sleeping in the quiet harbour", "And every light is turning into gold", "I will wait for you where the water ends",
    )
    /**
     * Spanish lines, one with word timings, which must come back as SameLanguage or
     * AlreadyRomanized.
     */
    private val luna = listOf(
        LyricLine(12000, "Bajo la luna de terciopelo", 16200, true, listOf(LyricWord("Bajo ", 12000, 12450), LyricWord("la luna", 12450, 16200))),
        LyricLine(16500, "te espero en el puerto", 19500),
        LyricLine(30000, "Y el mar canta por los dos", 34800),
    )
    /**
     * Japanese lines, which the translation service cannot translate but romanization can handle.
     */
    private val tambor = listOf(LyricLine(8000, "眠る太鼓が夢を見る", 12000), LyricLine(12000, "青い雲の下で踊ろう", 16000))

    /** A track id of its own, so that no earlier run's cache answers. */
    private fun track() = UUID.randomUUID().toString()

    @Test
    fun translateSendsBatchesInOrderOrSaysWhyNot() = runBlocking {
        TestStandIns.translateUrl
        // Sixty lines, a blank one among them: more than one batch.
        val lines = (0 until 60).map { LyricLine(it * 1000L, if (it == 30) "" else "$it ${harbour[it % 3]}", it * 1000L + 900) }
        // The request count is taken first, so only this call's requests are counted.
        val asked = translateStandInRequests.size
        val translated = assertIs<LyricsTranslationResult.Translated>(DesktopPlayerHost.translateLyrics(track(), lines, "es")).lines
        // More than one request shows the 60 lines went out in several batches.
        assertTrue(translateStandInRequests.size - asked > 1)
        assertEquals(lines.map { it.timeMs }, translated.map { it.timeMs })
        assertEquals("0 Los botes están durmiendo en el puerto tranquilo", translated[0].text)
        assertEquals("", translated[30].text)
        // Each line keeps its leading number, so the batches came back in order.
        lines.indices.filter { it != 30 }.forEach { assertTrue(translated[it].text.startsWith("$it "), translated[it].text) }

        assertEquals(LyricsTranslationResult.SameLanguage("es"), DesktopPlayerHost.translateLyrics(track(), luna, "es"))
        // The stand-in's apertium has no Japanese.
        assertEquals(LyricsTranslationResult.Unavailable, DesktopPlayerHost.translateLyrics(track(), tambor, "es"))
    }

    @Test
    fun romanizeGivesLatinLinesOrSaysTheyAreAlready() = runBlocking {
        TestStandIns.translateUrl
        val romanized = assertIs<LyricsRomanizationResult.Romanized>(DesktopPlayerHost.romanizeLyrics(track(), tambor, "es")).lines
        assertEquals(listOf(8000L, 12000L), romanized.map { it.timeMs })
        // Every character must be below U+0250, which limits it to the Latin blocks up to Latin
        // Extended-B.
        assertTrue(romanized.all { line -> line.text.isNotBlank() && line.text.all { it.code < 0x250 } }, romanized.toString())
        assertEquals(LyricsRomanizationResult.AlreadyRomanized, DesktopPlayerHost.romanizeLyrics(track(), luna, "es"))
    }

    @Test
    fun aSecondAskIsAnsweredFromTheCacheWithTheServiceStopped() = runBlocking {
        // A server of its own, so this test can stop it; the property points the app at it until
        // the finally block restores the shared URL.
        val server = startTranslateStandIn()
        System.setProperty("wiwymusic.translate.url", server.baseUrl())
        try {
            val track = track()
            val lines = harbour.mapIndexed { i, text -> LyricLine(i * 4000L, text) }
            val first = DesktopPlayerHost.translateLyrics(track, lines, "es")
            assertIs<LyricsTranslationResult.Translated>(first)
            server.stop(0, 0)
            // With the server stopped, the same track and lines get the first answer back from the
            // cache.
            assertEquals(first, DesktopPlayerHost.translateLyrics(track, lines, "es"))
            // A new track id misses the cache, and with no server the result is Unavailable.
            assertEquals(LyricsTranslationResult.Unavailable, DesktopPlayerHost.translateLyrics(track(), lines, "es"))
            assertTrue(File(LyricsTranslation.cacheDir, "lyrics_translation_v3").list()!!.any { it.endsWith(".json.gz") })
        } finally {
            System.setProperty("wiwymusic.translate.url", TestStandIns.translateUrl)
        }
    }

    @Test
    fun trimCacheKeepsTheNewestEntries() {
        val dir = File(TestStandIns.home, "trim-cache").apply { deleteRecursively(); mkdirs() }
        val now = System.currentTimeMillis()
        // File i was modified i minutes ago, so 0 is the newest and 204 the oldest.
        repeat(205) { File(dir, "$it.json.gz").apply { writeText("{}"); setLastModified(now - it * 60_000L) } }
        LyricsTranslation.trimCache(dir)
        // Only the 200 newest, 0 to 199, are kept; files 200 to 204 are deleted.
        assertEquals((0 until 200).map { "$it.json.gz" }.toSet(), dir.list()!!.toSet())
    }
}
