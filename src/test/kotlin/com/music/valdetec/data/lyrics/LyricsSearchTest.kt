/*
 * Tests lyricsSearch, which runs several lyrics sources together and keeps one result. The search
 * helper runs a blocking search inside a coroutineScope. Through callbacks, it records which
 * sources started and whether each returned something, in two concurrent collections. Some tests
 * clear lyricsStandInRequests first and then count the request paths the search made. Tests that
 * change a provider's system property put it back in a finally block. The last tests check
 * LyricsSource.ordered and the line, word and backing-vocal shape each offered source produces for
 * the same song.
 */
package com.music.valdetec.data.lyrics

import TestStandIns
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.servers.lyricsStandInRequests

/** The lyrics race and each provider's reader, against the lyrics stand-in. */
class LyricsSearchTest {
    /**
     * Filled by the start callback. It is a concurrent set because callbacks can arrive from
     * several coroutines.
     */
    private val started = ConcurrentHashMap.newKeySet<LyricsSource>()
    /**
     * Filled by the result callback: true when the source returned a result, false when it
     * returned null.
     */
    private val results = ConcurrentHashMap<LyricsSource, Boolean>()

    /**
     * The allowed sources default to those in the order, and the video id is derived from the
     * title unless a test gives one.
     */
    private fun search(
        order: List<LyricsSource>,
        title: String,
        artist: String,
        seconds: Int,
        isrc: String? = null,
        sources: Set<LyricsSource> = order.toSet(),
        prioritizeSyllableSync: Boolean = false,
        videoId: String = "video-$title",
    ) = runBlocking {
        // Read only for its effect on the lyrics address. The value is unused.
        TestStandIns.lyricsUrl
        coroutineScope {
            // Seconds are converted to milliseconds. The third callback is a no-op.
            lyricsSearch(
                order, title, artist, isrc, videoId, seconds * 1000L, null, prioritizeSyllableSync, sources,
                { started += it }, { source, result -> results[source] = result != null }, {},
            )
        }
    }

    @Test
    fun wordTimedBeatsAnEarlierLineTimedWithSyllableSyncFirstElseTheFirstLineTimedWins() {
        // Clears the shared request log so the counts below only see this search.
        lyricsStandInRequests.clear()
        val order = listOf(LyricsSource.LRCLIB, LyricsSource.LRC_RED, LyricsSource.GENIUS)
        // With syllable sync preferred, the word-timed lrc.red result beats LRCLIB's line-timed
        // one even though LRCLIB comes first in the order.
        val found = search(order, "Luna de Terciopelo (Video Oficial)", "Luis Miguel", 243, prioritizeSyllableSync = true)!!
        assertEquals(LyricsSource.LRC_RED, found.source)
        assertTrue(found.lines.all { it.isWordSynced })
        // Without an ISRC the song was identified once; Genius never started once lyrics were kept.
        assertEquals(1, lyricsStandInRequests.count { it.startsWith("/binilyrics/identify") })
        assertFalse(LyricsSource.GENIUS in started)

        lyricsStandInRequests.clear()
        // With an ISRC and no syllable preference, the first line-timed source wins and no
        // binilyrics request is made at all.
        val lineTimed = search(order, "Luna de Terciopelo", "Luis Miguel", 242, isrc = "MXA019400001")!!
        assertEquals(LyricsSource.LRCLIB, lineTimed.source)
        assertTrue(lyricsStandInRequests.none { it.startsWith("/binilyrics") })
    }

    @Test
    fun plainLyricsComeLastAndAFailingProviderIsNotFound() {
        TestStandIns.lyricsUrl
        val lrcRed = System.getProperty("wiwymusic.lrcred.url")
        // Nothing listens on port 1 of the loopback address, so lrc.red fails. Its failure is
        // recorded as false instead of ending the search.
        System.setProperty("wiwymusic.lrcred.url", "http://127.0.0.1:1")
        try {
            val found = search(listOf(LyricsSource.LRCLIB, LyricsSource.LRC_RED), "Baile en la Plaza", "Orquesta Nube Azul", 221)!!
            assertEquals(LyricsSource.LRCLIB, found.source)
            assertEquals(listOf("Baila, baila en la plaza", "que la noche no se acaba"), found.lines.map { it.text })
            // Plain lyrics carry no timing, so every line starts at 0.
            assertTrue(found.lines.all { it.timeMs == 0L })
            assertEquals(false, results[LyricsSource.LRC_RED])
        } finally {
            System.setProperty("wiwymusic.lrcred.url", lrcRed)
        }
        // At 200 seconds instead of 242, this single source returns nothing.
        assertNull(search(listOf(LyricsSource.LRCLIB), "Luna de Terciopelo", "Luis Miguel", 200))
        // An earlier source's plain lyrics lose to a later one's timed lines.
        val timed = search(listOf(LyricsSource.YOUTUBE_MUSIC, LyricsSource.LRCLIB), "Quiet Harbour", "The Paper Lanterns", 258, videoId = "11CuZyzaA3U")!!
        assertEquals(LyricsSource.LRCLIB, timed.source)
        // The first kept line is LRCLIB's timed one, at 400 ms, not the earlier source's plain
        // text.
        assertEquals(LyricLine(400, "The boats are sleeping in the quiet harbour", 1800), timed.lines[0])
    }

    @Test
    fun aSearchWhoseCallerIsCancelledEndsCancelledNotEmpty() = runBlocking {
        TestStandIns.lyricsUrl
        // The search runs in a child coroutine whose start callback cancels that same coroutine.
        // runCatching turns the outcome into a Result that the test awaits.
        val outcome = CompletableDeferred<Result<LyricsRepository.Result?>>()
        launch {
            val sources = setOf(LyricsSource.LRCLIB)
            outcome.complete(runCatching {
                lyricsSearch(sources.toList(), "Luna de Terciopelo", "Luis Miguel", "MXA019400001", "v", 242_000L, null, false, sources, { this@launch.cancel() }, { _, _ -> }, {})
            })
        }
        // The search must end with a CancellationException rather than a null result, which would
        // read as no lyrics found.
        assertTrue(outcome.await().exceptionOrNull() is CancellationException)
    }

    @Test
    fun withoutAKeyTheKeyedPaxSenixSourcesReadTheKeylessAnswerOnce() {
        // Clears the request log so the path list below holds only this search's requests.
        lyricsStandInRequests.clear()
        val keyed = listOf(LyricsSource.PAXSENIX_SPOTIFY, LyricsSource.PAXSENIX_MUSIXMATCH, LyricsSource.PAXSENIX)
        assertEquals(LyricsSource.PAXSENIX_SPOTIFY, search(keyed, "Quiet Harbour", "The Paper Lanterns", 258, isrc = "GBP0L2100001")!!.source)
        // Without a key, all three keyed sources are answered by one request to the keyless path,
        // and the first source in the order takes the result.
        assertEquals(listOf("/paxsenix/apple"), lyricsStandInRequests.map { it.substringBefore('?') })
        // With a key set, the Musixmatch source uses its own keyed path. The key is cleared in the
        // finally block.
        System.setProperty("wiwymusic.paxsenix.key", "key")
        try {
            assertEquals(LyricsSource.PAXSENIX_MUSIXMATCH, search(listOf(LyricsSource.PAXSENIX_MUSIXMATCH), "Quiet Harbour", "The Paper Lanterns", 258)!!.source)
            assertTrue(lyricsStandInRequests.last().startsWith("/paxsenix/musixmatch?"))
        } finally {
            System.clearProperty("wiwymusic.paxsenix.key")
        }
    }

    @Test
    fun orderedKeepsTheSavedOrderAndPutsEachMissingSourceAfterItsNearestOfferedPredecessor() {
        val offered = LyricsSource.offered
        // An empty saved order gives back the offered order unchanged.
        assertEquals(offered, LyricsSource.ordered(emptyList()))
        // Hidden and repeated sources are dropped; lrc.red has no predecessor, so it goes first.
        val saved = listOf(LyricsSource.GENIUS, LyricsSource.SIMP_MUSIC, LyricsSource.BINI_LYRICS, LyricsSource.GENIUS)
        // subList(1, lastIndex) leaves out the first and last offered entries. The two named
        // sources fill those places at the front, so the result has as many entries as offered.
        assertEquals(listOf(LyricsSource.LRC_RED, LyricsSource.GENIUS) + offered.subList(1, offered.lastIndex), LyricsSource.ordered(saved))
    }

    @Test
    fun eachOfferedSourceFindsItsSongsInItsForm() {
        // Luna de Terciopelo's second line as each source's form gives it: its words and backing vocal where word-timed.
        val line = "te espero en el puerto"
        // Every offered source must find the song. The source's name is the failure message, so a
        // failing case names its provider.
        for (source in LyricsSource.offered) {
            val second = assertNotNull(search(listOf(source), "Luna de Terciopelo", "Luis Miguel", 242, videoId = "YvMIHa-2o76"), source.name).lines[1]
            val expected = when (source) {
                // Line-timed sources give the line from 1700 to 3800. The transcript ends it at
                // 2900. Genius and YouTube Music give untimed text starting at 0.
                LyricsSource.LRCLIB, LyricsSource.KUGOU, LyricsSource.MUSIXMATCH -> LyricLine(1700, line, 3800) to (null to null)
                LyricsSource.YOUTUBE_TRANSCRIPT -> LyricLine(1700, line, 2900) to (null to null)
                LyricsSource.GENIUS, LyricsSource.YOUTUBE_MUSIC -> LyricLine(0, line) to (null to null)
                else -> LyricLine(1700, line, 2900, isWordSynced = true) to (LyricWord("espero ", 1850, 2200) to "(en el puerto)")
            }
            // Compares the line without its words and backing vocal, paired with its second word
            // (if any) and the backing text. Line-only sources therefore compare against null for
            // both.
            assertEquals(expected, second.copy(words = emptyList(), backing = null) to (second.words.getOrNull(1) to second.backing?.text), source.name)
        }
        val tambor = search(listOf(LyricsSource.LRC_RED), "Tambor Dormido", "Orquesta Nube Azul", 222)!!
        // Non-Latin text passes through unchanged as two timed lines.
        assertEquals(listOf(LyricLine(500, "眠る太鼓が夢を見る", 2200), LyricLine(2200, "青い雲の下で踊ろう", 4000)), tambor.lines)
    }
}
