package com.music.bitchord.desktop

import TestStandIns
import click
import runApp
import waitForText as waitFor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.music.bitchord.data.innertube.Innertube
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwyMusicRoot
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The app behind the gate, against the stand-ins: a real sign-up that stays unpaid, premium set here. */
@OptIn(ExperimentalTestApi::class)
class DesktopAppTest {
    private fun app(test: ComposeUiTest.() -> Unit) = runApp(test)

    /** Scrolls the page's list (not the sidebar) until [text] shows, waiting for it to arrive. */
    private fun ComposeUiTest.scrollTo(text: String) {
        val page = onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange) and !hasAnyDescendant(hasText("Ajustes")))
        waitUntil(timeoutMillis = 10_000) { runCatching { page.performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun ComposeUiTest.count(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Waits in real time for what plays: waitUntil runs the test clock ahead of it, and over a song's length that
     * brings round the gate's premium re-check, which the unpaid stand-in account fails.
     */
    private fun ComposeUiTest.waitWhilePlaying(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    /** Waits until [text] shows [n] times: once more than the page itself shows it means the dock shows it too. */
    private fun ComposeUiTest.waitForCount(text: String, n: Int) = waitWhilePlaying { count(text) == n }

    private fun ComposeUiTest.waitForButton(description: String) =
        waitWhilePlaying { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }

    /** The dock's clock: elapsed time and length ("0:05"). */
    private fun ComposeUiTest.clock() = onAllNodes(hasText("0:0", substring = true)).fetchSemanticsNodes()
        .map { it.config[Text].joinToString() }

    /** The dock's seek bar (range up to the song's length) or volume (0..1). */
    private fun ComposeUiTest.slider(volume: Boolean) = onNode(SemanticsMatcher("slider") {
        it.config.getOrNull(ProgressBarRangeInfo)?.range?.endInclusive?.let { end -> (end == 1f) == volume } == true
    })

    private fun ComposeUiTest.back() = click(hasContentDescription("Volver"))

    private fun ComposeUiTest.search(text: String) {
        click(hasText("Buscar"))
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun eachTabOpensItsPage() = app {
        mapOf(
            "Explorar" to "Chill", "Biblioteca" to "Inicia sesión en YouTube Music", "Buscar" to "Canciones, artistas, álbumes…",
            "Historial" to "Todavía no has reproducido nada", "Descargas" to "No hay descargas", "Música local" to "No hay música local",
            "Ajustes" to "Idioma de la aplicación", "Inicio" to "Quick picks",
        ).forEach { (tab, shown) ->
            click(hasText(tab))
            waitFor(shown)
        }
    }

    @Test
    fun homePagesOnAndOpensAnAlbumAndAnArtistAndBackReturns() = app {
        // The feed's second slice and the shelf of the favourite artist arrive while the list scrolls.
        listOf("Latin classics", "Porque te gusta Shakira", "Albums for you").forEach { scrollTo(it) }
        click(hasText("Album • Shakira • 2001"))
        waitFor("Mapa sin Norte")
        back()
        waitFor("Albums for you")
        scrollTo("Artists you might like")
        click(hasText("Bad Bunny") and hasText("Artist"))
        waitFor("Canciones populares")
        back()
        waitFor("Artists you might like")
        scrollTo("Featured playlists")
        click(hasText("Noches de Bolero"))
        // 14 songs: the last ones come with the second page.
        scrollTo("Amor Eterno en Vivo")
    }

    @Test
    fun aHomeSongPlaysUnderItsArtistsNameAlone() = app {
        assertEquals(0, count("Luis Miguel"))
        click(hasText("Luis Miguel • Luna de Terciopelo"))
        waitWhilePlaying { count("Luis Miguel") > 0 }
    }

    @Test
    fun suggestionsAndTypeaheadAppearWhileTyping() = app {
        click(hasText("Buscar"))
        onNode(hasSetTextAction()).performTextInput("lun")
        waitFor("Luna de Terciopelo (Video Oficial)")
        waitFor("Album • Luis Miguel • 1994")
        click(hasContentDescription("Completar"))
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction() and hasText("Luna de Terciopelo")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun committedSearchShowsResultsPerFilterAndJoinsTheRecentSearches() = app {
        search("shakira")
        waitFor("Lobos de Papel")
        click(hasText("Vídeos"))
        waitFor("Caderas de Viento (Video Oficial)")
        click(hasText("Artistas"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Shakira") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextClearance()
        waitFor("Búsquedas recientes")
        click(hasContentDescription("Quitar"))
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("shakira")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun searchOpensAnArtistThenAnAlbumAndBackStepsReturn() = app {
        search("shakira")
        click(hasText("Artistas"))
        waitFor("Artist")
        click(hasText("Shakira") and hasText("Artist"))
        waitFor("Canciones populares")
        click(hasText("Album • Shakira • 2001"))
        waitFor("Mapa sin Norte")
        onRoot().performKeyInput { withKeyDown(Key.AltLeft) { pressKey(Key.DirectionLeft) } }
        waitFor("Canciones populares")
        back()
        waitFor("Artistas")
        waitFor("Artist")
    }

    @Test
    fun exploreOpensAMoodAndHistoryListsWhatWasClicked() = app {
        click(hasText("Explorar"))
        click(hasText("Chill"))
        waitFor("Chill vibes")
        back()
        waitFor("Genres")
        search("noche lenta")
        waitFor("Noche Lenta")
        click(hasText("Noche Lenta"))
        click(hasText("Historial"))
        waitFor("Noche Lenta")
    }

    @Test
    fun signedInToYouTubeMusicTheArtistPageSubscribes() = app {
        Innertube.cookie = "SAPISID=${UUID.randomUUID()}"
        try {
            search("shakira")
            click(hasText("Artistas"))
            click(hasText("Shakira") and hasText("Artist"))
            click(hasText("Suscribirse"))
            waitFor("Suscrito")
            // Opened again, the page reads the subscription back from the account.
            back()
            click(hasText("Shakira") and hasText("Artist"))
            waitFor("Suscrito")
        } finally {
            Innertube.cookie = null
        }
    }

    @Test
    fun clickingASongPlaysItAndTheDockAndMediaKeysControlIt() = app {
        search("luis miguel")
        waitFor("Amor en la Bahía")
        val title = count("Amor en la Bahía")
        click(hasText("Amor en la Bahía"))
        waitForCount("Amor en la Bahía", title + 1)
        waitWhilePlaying { "0:01" in clock() }
        waitForButton("Pausar")
        // The volume slider reaches the device: half volume, half the tone's peak (0.4 of full scale).
        slider(volume = true).performSemanticsAction(SetProgress) { it(0.5f) }
        waitWhilePlaying { waitForIdle(); abs(lastOfDevice().second - 0.2) < 0.02 }
        click(hasContentDescription("Pausar"))
        waitForButton("Reproducir")
        val paused = clock()
        Thread.sleep(1_200)
        assertEquals(paused, clock())
        click(hasContentDescription("Reproducir"))
        slider(volume = false).performSemanticsAction(SetProgress) { it(4_000f) }
        waitWhilePlaying { "0:04" in clock() }
        // Media keys: next in the queue of results, then back.
        val next = count("Siempre Diciembre")
        onRoot().performKeyInput { pressKey(Key.MediaNext) }
        waitForCount("Siempre Diciembre", next + 1)
        onRoot().performKeyInput { pressKey(Key.MediaPrevious) }
        waitForCount("Amor en la Bahía", title + 1)
    }

    @Test
    fun autoplayGoesOnAfterTheLastSongAndTheSleepTimerStopsAtTheEndOfATrack() = app {
        // The one song found is the whole queue; autoplay follows it with the artist's radio.
        search("noche lenta")
        click(hasText("Noche Lenta"))
        click(hasText("Historial"))
        waitFor("Noche Lenta")
        waitForCount("Luna de Terciopelo", 2)
        waitForButton("Pausar")
        // The timer's steps end with "at the end of the track": the song ends and nothing follows it.
        repeat(5) { click(hasContentDescription("Temporizador")) }
        waitFor("Al terminar")
        waitForButton("Reproducir")
        assertEquals(0, count("Al terminar"))
        assertEquals(2, count("Luna de Terciopelo"))
    }
}
