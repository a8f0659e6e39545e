/*
 * Tests the lyrics pane in the running app. The pane helper stores the player screen and lyrics
 * offset, reads TestStandIns.lyricsUrl, starts the app, plays a song, opens the lyrics and runs
 * the test body, then resets the offset to 0 in a finally block so no later test inherits it. The
 * test bodies poll with eventually through the has, sung and scrollToLrclib helpers. They cover
 * seeking by a click on a line, moving the offset, switching the lyrics provider, and translation
 * and romanization.
 */
package com.music.bitchord.desktop

import click
import eventually
import search
import startApp
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Selected
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.ui.LyricsProviderState
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.player.PlayerPane
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.minutes

/**
 * The Lyrics pane in the app behind the gate (premium set here), over the stand-ins: Luna de Terciopelo, repeated and
 * paused at once (stand-in songs last 5 s), with its word-timed lines from lrc.red.
 */
@OptIn(ExperimentalTestApi::class)
class DesktopLyricsPaneTest {
    /**
     * The test timeout is raised to five minutes for the whole start, play and pane sequence.
     */
    private fun pane(offsetMs: Int = 0, song: String = "Luna de Terciopelo", test: ComposeUiTest.() -> Unit) = runComposeUiTest(testTimeout = 5.minutes) {
        // Both settings are stored before startApp so they are already in place when the app
        // starts.
        DesktopPlayerSettings.setLastPlayerScreen(PlayerPane.Main)
        DesktopPlayerSettings.setLyricsOffsetMs(offsetMs)
        // Only read, never used; the read must happen before startApp.
        TestStandIns.lyricsUrl
        startApp()
        play(song)
        click(hasContentDescription("Letra"))
        try {
            test()
        } finally {
            DesktopPlayerSettings.setLyricsOffsetMs(0)
        }
    }

    /** Plays [song], repeated and paused at once, in the player. */
    private fun ComposeUiTest.play(song: String) {
        search(song)
        // The search field also holds the typed title, so nodes with a text action are excluded.
        click(hasText(song) and !hasSetTextAction())
        // Repeated, should the pause come after its end.
        repeat(2) { click(hasContentDescription("Repetir")) }
        click(hasContentDescription("Pausar"))
        // The node that opens the player is found by its click action's label.
        onAllNodes(SemanticsMatcher("opens the player") { it.config.getOrNull(OnClick)?.label == "Abrir reproductor" })[0].performClick()
    }

    /**
     * True as soon as any node matches, without failing when none do.
     */
    private fun ComposeUiTest.has(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the sources list, the scrollable node that holds the lrc.red row, to LRCLIB's index
     * in LyricsSource.offered, so the LRCLIB row is composed before it is clicked or checked.
     */
    private fun ComposeUiTest.scrollToLrclib() =
        onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("lrc.red  · palabra a palabra"))).performScrollToIndex(LyricsSource.offered.indexOf(LyricsSource.LRCLIB))
    /**
     * A line counts as sung when its node is marked Selected.
     */
    private fun sung(text: String) = hasText(text) and SemanticsMatcher.expectValue(Selected, true)

    // The lyrics half a second ahead.
    @Test
    fun thePaneFollowsTheSongAClickSeeksToTheLineLessTheOffsetAndTheOffsetSheetShiftsIt() = pane(offsetMs = 500) {
        eventually("the lines") { has(hasText("Bajo la luna de terciopelo")) }
        click(hasText("te espero en el puerto"))
        // The clicked line is at 1.7 s and the offset is 0.5 s, so the seek goes to 1.2 s and the
        // position reads "0:01".
        eventually("sought to 1.7 s less 0.5 s") { has(sung("te espero en el puerto")) && has(hasText("0:01")) }
        // At the seek position the backing line is not shown yet.
        assertFalse(has(hasText("(en el puerto)")))
        click(hasContentDescription("Fuentes de letra"))
        click(hasText("Sincronización"))
        // Starting at +0.5 s, two steps forward and one back end at +1.0 s, so each step is 0.5 s.
        repeat(2) { click(hasContentDescription("Adelantar letra")) }
        click(hasContentDescription("Retrasar letra"))
        eventually("a second ahead") { has(hasText("+1.0 s")) && DesktopPlayerSettings.lyricsOffsetMs.value == 1_000 }
        // At 2.2 s the line's backing vocal of 2.3 s is due, 250 ms early; at 1.7 s it was not.
        eventually("the backing line in") { has(hasText("(en el puerto)")) }
        // A downward swipe on the sheet's title closes the sheet.
        onNode(hasText("Sincronización de la letra")).performTouchInput { swipeDown() }
        eventually("the offset sheet closed") { !has(hasText("Sincronización de la letra")) }
    }

    @Test
    fun aProviderPickReloadsFromIt() = pane {
        eventually("the lines") { has(hasText("Bajo la luna de terciopelo")) }
        click(hasContentDescription("Fuentes de letra"))
        // Before any pick, lrc.red must be found and marked in use.
        eventually("lrc.red found and shown") { has(hasText("lrc.red  · palabra a palabra") and hasText("Encontrada") and hasContentDescription("En uso")) }
        scrollToLrclib()
        click(hasText("LRCLIB"))
        click(hasContentDescription("Fuentes de letra"))
        // The sheet is opened and scrolled again before checking that LRCLIB is now the source in
        // use.
        scrollToLrclib()
        eventually("the lines reloaded from LRCLIB") { has(hasText("LRCLIB") and hasContentDescription("En uso")) && has(hasText("Bajo la luna de terciopelo")) }
    }

    @Test
    fun translateAndRomanizeInThePane() = pane(song = "Quiet Harbour") {
        // Read for the same reason as the lyrics URL, before any translation is asked for.
        TestStandIns.translateUrl
        eventually("the lines") { has(hasText("The boats are sleeping in the quiet harbour")) }
        click(hasContentDescription("Traducir letra"))
        eventually("the translation under the lines") { has(hasText("Los botes están durmiendo en el puerto tranquilo")) }
        click(hasContentDescription("Romanizar letra"))
        eventually("already romanized") { has(hasText("La letra ya está en alfabeto latino")) }

        // Closes the player and plays a song in another script to test romanization again.
        click(hasContentDescription("Cerrar reproductor"))
        play("Tambor Dormido")
        eventually("the lines") { has(hasText("眠る太鼓が夢を見る")) }
        click(hasContentDescription("Romanizar letra"))
        // The romanized text must replace the original line, not sit beside it.
        eventually("the lines romanized") { has(hasText("miánru tài gǔga mèngwo jiànru")) && !has(hasText("眠る太鼓が夢を見る")) }
    }
}
