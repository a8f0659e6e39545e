/*
 * Tests loadSyncedLyrics, which reads the song, the synced switch and the one-source pick from
 * mutable states and writes the lyrics, the error and the loading flag. One test runs load
 * repeatedly, changing a single input each time and checking the outcome. The other test checks
 * that updateLyricsLength keeps the first nonzero length it is given.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.LyricsProviderState
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.desktop.DesktopLyrics
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The playing song's lyrics: loadSyncedLyrics through DesktopLyricsClient, against the lyrics stand-in. */
class DesktopLyricsTest {
    /**
     * The last argument, 242, is the song's length in seconds.
     */
    private val luna = Song("YvMIHa-2o76", "Luna de Terciopelo", "Luis Miguel", null, "Luna de Terciopelo", 242)

    @Test
    fun loadSyncedLyricsFindsTheSongsLyricsOrSaysWhyNot() = runBlocking {
        TestStandIns.lyricsUrl
        val song = mutableStateOf<Song?>(luna)
        val lyrics = mutableStateOf<DesktopLyrics?>(null)
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        val synced = mutableStateOf(true)
        val only = mutableStateOf("")
        // Each call passes the same states, a length state of 0 and the current source pick.
        suspend fun load() = loadSyncedLyrics(song, lyrics, error, loading, synced, mutableStateOf(0L), only)

        load()
        // With no pick, the word-timed LRC_RED lyrics win and loading ends.
        assertEquals("LRC_RED", lyrics.value!!.source)
        assertTrue(lyrics.value!!.wordSynced)
        assertFalse(loading.value)

        // A pick from the provider sheet asks that source alone.
        only.value = LyricsSource.LRCLIB.name
        load()
        assertEquals("LRCLIB", lyrics.value!!.source)
        // After the LRCLIB-only load, only LRCLIB has a state other than NOT_FETCHED, so no other
        // source was asked.
        assertEquals(
            mapOf(LyricsSource.LRCLIB to LyricsProviderState.FOUND),
            DesktopLyricsClient.providerStates.value.filterValues { it != LyricsProviderState.NOT_FETCHED },
        )

        only.value = ""
        // A different id, title and length of 180 s find no lyrics, so the lyrics are cleared and
        // the error is set.
        song.value = luna.copy(videoId = "mfXfKm-r5kJ", title = "Amor en la Bahía", durationSeconds = 180)
        load()
        assertNull(lyrics.value)
        assertEquals("Letra no disponible", error.value)

        // Without a length it keeps loading; switched off, it says so.
        song.value = luna.copy(durationSeconds = null)
        load()
        // With no length the loading flag stays set and no error is reported.
        assertTrue(loading.value)
        assertNull(error.value)
        synced.value = false
        load()
        assertEquals("Synced lyrics are switched off", error.value)
    }

    @Test
    fun theLyricsLengthIsThePlayersFirstKnownLength() {
        val length = mutableStateOf(0L)
        // A length of 0 is ignored, 5,000 is taken, and the later 7,000 does not replace it.
        updateLyricsLength(0, length)
        assertEquals(0L, length.value)
        updateLyricsLength(5_000, length)
        updateLyricsLength(7_000, length)
        assertEquals(5_000L, length.value)
    }
}
