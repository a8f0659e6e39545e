/*
 * Drives the app's settings page with Compose UI tests and checks where each change lands: player
 * pipeline stages, persisted values, settings objects, window flags or files on disk. Helpers
 * scroll a row into view before clicking it, set sliders through their SetProgress action, and
 * wait until DesktopPlayerHost.pipeline lists given stages. Some tests skip the UI and call
 * OpenSettingsAction, AutoplayToggle with loadAutoplaySongs, stepAt or DesktopMediaCache directly.
 * Tests that change shared settings set them back at the end, such as the language and an
 * equalizer gain.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import click
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopEqualizerSettings
import com.music.valdetec.desktop.DesktopPlatform
import com.music.valdetec.desktop.DesktopWindowBackdrop
import com.music.valdetec.desktop.DesktopWindowsFrame
import com.music.valdetec.ui.player.PlayerPane
import com.music.valdetec.desktop.stepAt
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import runApp
import startApp
import waitForText as waitFor

/** The settings page in the app, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopSettingsTest {
    /**
     * Initialises the account and innertube servers' TestStandIns properties before any test
     * starts the app.
     */
    init {
        TestStandIns.accountUrl
        TestStandIns.innertubeUrl
    }

    /**
     * The page scrolls, so performScrollTo brings the row into view before click acts on it.
     */
    private fun ComposeUiTest.settingsRow(text: String) {
        onNode(hasText(text)).performScrollTo()
        click(hasText(text))
    }

    /**
     * SetProgress sets the slider to the value directly, for example 1.5f for a playback speed of
     * 1.5×, without any drag geometry.
     */
    private fun ComposeUiTest.slide(description: String, value: Float) {
        onNode(hasContentDescription(description)).performScrollTo()
        onNode(hasContentDescription(description)).performSemanticsAction(SetProgress) { it(value) }
    }

    /**
     * containsAll ignores the order of the stages and any extra stages in the pipeline; the
     * timeout is 10 s.
     */
    private fun ComposeUiTest.waitForStages(vararg stages: String) =
        waitUntil(timeoutMillis = 10_000) { DesktopPlayerHost.pipeline.value.containsAll(stages.toList()) }

    @Test
    fun theTabOpensSettingsAndBackAndEscapeLeaveTheLicences() = runApp {
        click(hasText("Ajustes"))
        waitFor("Idioma de la aplicación")
        settingsRow("Licencias de código abierto")
        waitFor("FFmpeg")
        click(hasContentDescription("Volver"))
        waitFor("Idioma de la aplicación")
        settingsRow("Licencias de código abierto")
        waitFor("FFmpeg")
        onRoot().performKeyInput { pressKey(Key.Escape) }
        waitFor("Idioma de la aplicación")
        onRoot().performKeyInput { pressKey(Key.Escape) }
        waitFor("Quick picks")
    }

    @Test
    fun openSettingsShowsItsTopOverAnyLayerAsANewSession() {
        val overlays = DesktopOverlays().apply { sidePanel = PlayerPane.Queue; settingsPage = SETTINGS_LICENCES }
        val session = mutableStateOf(3)
        OpenSettingsAction(overlays, session)()
        assertEquals(SETTINGS_MAIN, overlays.settingsPage)
        assertNull(overlays.sidePanel)
        assertEquals(4, session.value)
    }

    @Test
    fun englishRelabelsThePageAtOnceAndIsSaved() = runApp {
        click(hasText("Ajustes"))
        click(hasText("Idioma de la aplicación"))
        click(hasText("English"))
        waitFor("App language")
        waitFor("Audio quality")
        assertEquals("en", DesktopPersistence().string("language", ""))
        // A key the table lacks gives the caller's text.
        assertEquals("Mi texto", DesktopStrings.get("no_such_key", "Mi texto"))
        DesktopStrings.setLanguage("es")
        waitFor("Idioma de la aplicación")
    }

    @Test
    fun eachAudioRowReachesTheEngineAndSurvivesARestart() = runComposeUiTest {
        val shown = mutableStateOf(true)
        startApp(shown)
        waitFor("Quick picks")
        click(hasText("Ajustes"))
        settingsRow("Calidad de audio")
        click(hasText("Media"))
        slide("Velocidad de reproducción", 1.5f)
        settingsRow("Automix")
        settingsRow("Rendimiento de automix")
        click(hasText("Completo"))
        slide("Fundido entre canciones", 6f)
        settingsRow("Audio espacial")
        settingsRow("Omitir silencio")
        settingsRow("Precisión de salida")
        click(hasText("24 bits"))
        // These stages come from the rows above: speed 1.5 and crossfade 6 from the sliders, and
        // automix FULL from "Completo".
        val stages = arrayOf("Speed: 1.5×", "Spatial audio", "Skip silence", "Automix: FULL", "Crossfade: 6 s")
        waitForStages(*stages)
        assertEquals(DesktopAudioQuality.MEDIUM, DesktopPlayerSettings.audioQualityWifi.value)
        // Hiding the app, clearing the pipeline and setting quality to HIGH in memory mean the
        // later checks pass only if the restart reloads the saved values.
        shown.value = false
        waitForIdle()
        DesktopPlayerHost.pipeline.value = emptyList()
        DesktopPlayerSettings.audioQualityWifi.value = DesktopAudioQuality.HIGH
        shown.value = true
        // The gate checks again at start; the stand-in answers unpaid.
        waitFor("Activa WiwyMusic Premium")
        // Setting premium by hand gets past the gate, so the player starts and rebuilds its
        // pipeline.
        WiwyAccount.premium.value = true
        waitForStages(*stages)
        assertEquals(DesktopAudioQuality.MEDIUM, DesktopPlayerSettings.audioQualityWifi.value)
        click(hasText("Ajustes"))
        // "24 bits" is shown again, so the output precision survived the restart too.
        waitFor("24 bits")
    }

    @Test
    fun autoplayOffCancelsTheRadioLoadAndAddsNoSongs() {
        val scope = CoroutineScope(Dispatchers.Default)
        val persistence = DesktopPersistence()
        val song = Song("YvMIHa-2o76", "YvMIHa-2o76", "Luis Miguel", null)
        val autoplay = mutableStateOf(true)
        // The job never finishes by itself, so isCancelled can be true only if the toggle
        // cancelled it.
        val job = mutableStateOf<Job?>(scope.launch { awaitCancellation() })
        val running = job.value!!
        val seed = mutableStateOf<String?>(song.videoId)
        val queue = mutableStateOf(DesktopQueue(listOf(song), 0))
        // The trailing (false) invokes the returned toggle with autoplay off.
        AutoplayToggle(persistence, autoplay, job, seed, emptyList(), scope, mutableStateOf(song), mutableStateOf(DesktopRepeatMode.OFF),
            mutableStateOf(true), queue, Mutex(), Ref.ObjectRef(), mutableStateOf(emptyList()))(false)
        assertTrue(running.isCancelled)
        assertNull(seed.value)
        // The default true is returned only if nothing is saved, so false proves the toggle saved
        // the setting.
        assertEquals(false, persistence.boolean("autoplay", true))
        // Called after the toggle with the same states: it leaves job null and the queue still
        // holding only the one song.
        loadAutoplaySongs(emptyList(), scope, mutableStateOf(song), autoplay, mutableStateOf(DesktopRepeatMode.OFF), mutableStateOf(true),
            queue, seed, job, Mutex(), persistence, Ref.ObjectRef(), arrayOfNulls(1), mutableStateOf(emptyList()))
        assertNull(job.value)
        assertEquals(listOf(song), queue.value.songs)
    }

    @Test
    fun aFaderDragAndTheModeChangeTheEnginesCurveAndBalanceSnapsToTheCentre() = runApp {
        click(hasText("Ajustes"))
        settingsRow("Ecualizador")
        // Turns the equalizer on only if it is off, because the click toggles it.
        if (!DesktopEqualizerSettings.enabled.value) click(hasContentDescription("Ecualizador activo"))
        click(hasText("Bandas"))
        onNode(hasContentDescription("31 Hz")).performTouchInput { down(topCenter); up() }
        waitForStages("Equalizer: 1 bands, balance 0.0")
        assertEquals(31f to 12f, DesktopEqualizerSettings.curve().first())
        click(hasText("Tono"))
        onNode(hasContentDescription("Tono")).performTouchInput { down(topLeft); up() }
        assertEquals(0 to 0, DesktopEqualizerSettings.padStep.value)
        // The top left corner: the bass up, the treble down, both ends over the middle.
        val curve = DesktopEqualizerSettings.curve()
        assertTrue(curve.first().second > 0f && curve.last().second < curve.first().second, "$curve")
        onNode(hasContentDescription("Balance")).performTouchInput { down(centerRight); up() }
        waitUntil { DesktopEqualizerSettings.balance.value == 1f }
        // An offset of 1% of the width from centre still lands on exactly 0.
        onNode(hasContentDescription("Balance")).performTouchInput { down(center + Offset(width * 0.01f, 0f)); up() }
        waitUntil { DesktopEqualizerSettings.balance.value == 0f }
        click(hasText("Bandas"))
        // Puts band 0 back at 0 so the 31 Hz gain from this test does not carry into later ones.
        DesktopEqualizerSettings.setGain(0, 0f)
    }

    @Test
    fun stepAtThePadsCorners() {
        val size = Size(200f, 100f)
        assertEquals(0 to 0, stepAt(Offset(0f, 0f), size, 10f, 7))
        assertEquals(6 to 6, stepAt(Offset(200f, 100f), size, 10f, 7))
        // Near the top right corner: x is 195 of 200 and y is 5 of 100, which gives step 6 across
        // and 0 down.
        assertEquals(6 to 0, stepAt(Offset(195f, 5f), size, 10f, 7))
        assertEquals(3 to 3, stepAt(Offset(100f, 50f), size, 10f, 7))
    }

    @Test
    fun accountRowsTheTitleBarSwitchAndTheClearRows() = runApp {
        click(hasText("Ajustes"))
        click(hasText("Mi cuenta WiwyMusic · Premium"))
        waitFor("Premium activo")
        click(hasContentDescription("Cerrar"))
        // Each press of the row flips drawsOwnWindowFrame, so two presses return it to the value
        // read here.
        val ownFrame = DesktopPlatform.drawsOwnWindowFrame
        settingsRow("Barra de título del sistema")
        assertEquals(!ownFrame, DesktopPlatform.drawsOwnWindowFrame)
        settingsRow("Barra de título del sistema")
        assertEquals(ownFrame, DesktopPlatform.drawsOwnWindowFrame)
        // Off Windows no native frame answers, so the Compose window minimizes, and no backdrop is offered.
        assertFalse(DesktopWindowsFrame.install("WiwyMusic") || DesktopWindowsFrame.minimize() || DesktopWindowBackdrop.available)
        DesktopMediaCache.folder.mkdirs()
        // A file named like a kept song gives the clear row something to delete; the folder must
        // then be empty.
        File(DesktopMediaCache.folder, "x.HIGH.youtube").writeText("audio")
        settingsRow("Borrar caché de canciones")
        waitFor("Caché de canciones borrada")
        assertEquals(0, DesktopMediaCache.folder.listFiles()!!.size)
        settingsRow("Borrar caché de imágenes")
        waitFor("Caché de imágenes borrada")
        settingsRow("Cerrar sesión")
        waitFor("Bienvenido a WiwyMusic")
    }

    @Test
    fun aResolvedSongIsKeptAndReplaysFromTheCacheAndALowerLimitTrimsTheOldest() = runBlocking {
        DesktopMediaCache.clear()
        val song = Song("mfXfKm-r5kJ", "mfXfKm-r5kJ", "Luis Miguel", null)
        val first = DesktopMusicSources.resolveLive(song, "HIGH").getOrThrow().stream
        assertTrue(first.url.startsWith("http"))
        val end = System.currentTimeMillis() + 10_000
        // Keeping happens after resolveLive returns, so this polls for up to 10 s.
        while (DesktopMediaCache.cached(song, "HIGH") == null) {
            check(System.currentTimeMillis() < end) { "not kept" }
            Thread.sleep(100)
        }
        val replay = DesktopMusicSources.resolveLive(song, "HIGH").getOrThrow().stream
        assertTrue(replay.url.startsWith(DesktopMediaCache.folder.absolutePath))
        // A song played from the cache is still credited to the source it came from.
        assertEquals("YouTube Music", DesktopMusicSources.sourceNameFor(replay))
        DesktopMediaCache.clear()
        val files = (1..3).map { File(DesktopMediaCache.folder, "s$it.HIGH.youtube") }
        // Three 1 MiB files, each given an mtime 1,000,000 ms later than the one before, so s1 is
        // the oldest.
        files.forEachIndexed { i, f -> f.writeBytes(ByteArray(1024 * 1024)); f.setLastModified(1_000_000L * (i + 1)) }
        DesktopMediaCache.setLimitMb(2)
        // A 2 MB limit holds two of the 3 MiB, so only s1, the oldest, is deleted.
        assertEquals(listOf(false, true, true), files.map { it.exists() })
        // Puts back a large limit and an empty cache for later tests.
        DesktopMediaCache.setLimitMb(1024)
        DesktopMediaCache.clear()
    }
}
