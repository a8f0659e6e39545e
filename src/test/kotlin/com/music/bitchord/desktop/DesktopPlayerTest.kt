package com.music.bitchord.desktop

import click
import startApp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.data.NerdStats
import com.music.bitchord.ui.player.PartyUi
import com.music.bitchord.ui.player.qualityTier
import com.music.valdetec.ui.player.PlayerPane
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes

/** The now-playing screen, its panes and dialogs, in the app behind the gate (premium set here) over the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopPlayerTest {
    private fun player(song: String, test: ComposeUiTest.() -> Unit) = runComposeUiTest(testTimeout = 3.minutes) {
        DesktopPlayerSettings.setLastPlayerScreen(PlayerPane.Main)
        startApp()
        click(hasText("Buscar"))
        onNode(hasSetTextAction()).performTextInput(song)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        click(hasText(song) and !hasSetTextAction())
        waitUntilReal { has(hasContentDescription("Pausar")) }
        // The dock's title opens the player.
        openPlayer()
        waitUntilReal { has(hasContentDescription("Cerrar reproductor")) }
        test()
    }

    private fun ComposeUiTest.openPlayer() =
        onAllNodes(SemanticsMatcher("opens the player") { it.config.getOrNull(OnClick)?.label == "Abrir reproductor" })[0].performClick()
    private fun ComposeUiTest.has(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun ComposeUiTest.waitFor(text: String) = waitUntilReal { has(hasText(text)) }
    private fun ComposeUiTest.escape() = onRoot().performKeyInput { pressKey(Key.Escape) }
    private fun inPlayer(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag("player"))

    /** Waits in real time, as songs play in it (the test clock would bring round the gate's premium re-check). */
    private fun ComposeUiTest.waitUntilReal(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            waitForIdle()
        }
    }

    /** The songs after the playing one, in the queue pane's order. */
    private fun ComposeUiTest.upNext() = onAllNodes(hasContentDescription("Quitar ", substring = true)).fetchSemanticsNodes()
        .map { it.config[ContentDescription].single().removePrefix("Quitar ") }

    @Test
    fun theDockOpensThePlayerWhoseDialogsAndPanesEscapeStepsClose() = player("Amor en la Bahía") {
        waitUntilReal { NerdStats.current.value != null && DesktopPlayerHost.pipeline.value.isNotEmpty() }
        val stats = NerdStats.current.value!!
        waitUntilReal { has(inPlayer(hasText(NerdStats.codecLabel(stats.mimeType)!!, substring = true))) }
        // The quality badge opens the pipeline dialog with the engine's stages and output.
        click(inPlayer(hasText(qualityTier(stats)!!)))
        waitFor("Cadena de audio")
        waitFor(DesktopPlayerHost.pipeline.value.first { it.startsWith("Decoder") })
        waitFor("Salida: 44100 Hz, 16 bits, default")
        escape()
        waitUntilReal { !has(hasText("Cadena de audio")) }
        assertTrue(has(hasContentDescription("Cerrar reproductor")))
        // The queue pane stays beside the pages once the player closes, until the next Escape.
        click(hasContentDescription("Cola"))
        waitFor("Reproduciendo")
        escape()
        waitUntilReal { !has(hasContentDescription("Cerrar reproductor")) }
        assertTrue(has(hasText("Reproduciendo")))
        escape()
        waitUntilReal { !has(hasText("Reproduciendo")) }
        // The pane opened last comes back with the player.
        openPlayer()
        waitFor("Reproduciendo")
    }

    @Test
    fun theQueuePaneJumpsRemovesDragsClearsAndStaysPutWhenLocked() = player("Noche Lenta") {
        click(hasContentDescription("Cola"))
        // Autoplay fills the queue with the artist's radio.
        waitUntilReal { upNext().size >= 8 }
        // Paused, so that the queue moves only by the pane's own steps.
        click(inPlayer(hasContentDescription("Pausar")))
        waitUntilReal { has(inPlayer(hasContentDescription("Reproducir"))) }
        val before = upNext()
        click(hasContentDescription("Quitar ${before[0]}"))
        waitUntilReal { upNext().take(5) == before.drop(1).take(5) }
        // Dragged by its handle two rows down, the song goes after the two that followed it.
        val queue = upNext()
        onNode(hasContentDescription("Mover ${queue[0]}"), useUnmergedTree = true).performTouchInput {
            down(center)
            repeat(15) { moveBy(Offset(0f, 10f)); advanceEventTime(16) }
            up()
        }
        waitUntilReal { upNext().take(3) == listOf(queue[1], queue[2], queue[0]) }
        // A click plays the song, and what was before it leaves the pane.
        val after = upNext().drop(2).take(3)
        click(hasText(upNext()[1]))
        waitUntilReal { upNext().take(3) == after }
        click(inPlayer(hasContentDescription("Pausar")))
        // Held at the bottom edge, the list scrolls and the song travels along, past the rows that were in view.
        val handle = onNode(hasContentDescription("Mover ${after[0]}"), useUnmergedTree = true)
        handle.performTouchInput {
            down(center)
            repeat(20) { moveBy(Offset(0f, 40f)); advanceEventTime(16) }
        }
        repeat(20) { mainClock.advanceTimeBy(50); handle.performTouchInput { moveBy(Offset(0f, 1f)) } }
        handle.performTouchInput { up() }
        waitUntilReal { after[0] in upNext() && after[1] !in upNext() }
        try {
            DesktopPlayerHost.party.value = PartyUi(inParty = true, controlsLocked = true)
            waitFor("El anfitrión controla la cola")
            assertTrue(upNext().isEmpty() && !has(hasText("Borrar")))
        } finally {
            DesktopPlayerHost.party.value = PartyUi()
        }
        click(hasText("Borrar"))
        waitUntilReal { upNext().isEmpty() && !has(hasText("A continuación")) }
    }

    @Test
    fun theArtworkFollowsTheSongAsNextPlays() = player("Sol de Agosto") {
        // Each album's cover is a colour of its own; the single's is read at the artwork's centre.
        val centre = onAllNodes(inPlayer(hasContentDescription("Sol de Agosto"))).fetchSemanticsNodes()[0].boundsInRoot.center
        fun colour() = onRoot().captureToImage().toPixelMap()[centre.x.toInt(), centre.y.toInt()]
        val empty = Color(0xFF262626)
        waitUntilReal { colour() != empty }
        val first = colour()
        click(inPlayer(hasContentDescription("Siguiente")))
        waitUntilReal { colour().let { it != first && it != empty } }
    }

    @Test
    fun scrubberVolumeAndOutputPickerReachTheEngine() = player("Amor en la Bahía") {
        val sliders = onAllNodes(inPlayer(SemanticsMatcher.keyIsDefined(ProgressBarRangeInfo)))
        sliders[0].performSemanticsAction(SetProgress) { it(0.8f) }
        waitUntilReal { has(hasText("0:04")) }
        // The player's volume is the dock's and the device's.
        sliders[1].performSemanticsAction(SetProgress) { it(0.5f) }
        waitUntilReal { abs(lastOfDevice().second - 0.2) < 0.02 }
        val dockVolume = onAllNodes(SemanticsMatcher.keyIsDefined(ProgressBarRangeInfo) and !hasAnyAncestor(hasTestTag("player")))
            .fetchSemanticsNodes().map { it.config[ProgressBarRangeInfo] }.single { it.range.endInclusive == 1f }
        assertEquals(0.5f, dockVolume.current, 0.01f)
        // The header's output button opens the dock's menu; a device picked there is where the engine plays.
        click(hasContentDescription("Salida de audio"))
        waitFor("Predeterminada del sistema")
        val device = DesktopAudioDevices.names().first()
        click(hasText(device))
        waitUntilReal { DesktopPlayerHost.pipeline.value.last().startsWith("Output: $device,") }
        DesktopPlayerHost.selectAudioOutput(0)
        waitUntilReal { DesktopPlayerHost.pipeline.value.last().startsWith("Output: default,") }
    }

    @Test
    fun aCanvasPlaysBehindThePlayerAndOnItsAlbumPage() = player("Amor en la Bahía") {
        waitUntilReal { has(inPlayer(hasContentDescription("Canvas"))) }
        click(hasContentDescription("Cerrar reproductor"))
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("luis miguel")
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        click(hasText("Artistas"))
        click(hasText("Luis Miguel") and hasText("Artist"))
        click(hasText("Album • Luis Miguel • 1994"))
        waitUntilReal { has(hasText("Álbum")) && has(hasContentDescription("Canvas")) }
    }
}
