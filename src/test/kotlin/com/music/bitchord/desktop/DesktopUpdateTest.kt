package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.music.valdetec.desktop.DesktopLoginItem
import com.music.valdetec.desktop.DesktopMacUpdater
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import startApp
import waitForText

/** Updates against the downloads stand-in, and launch at login, which this system does not offer. */
@OptIn(ExperimentalTestApi::class)
class DesktopUpdateTest {
    init {
        System.setProperty("wiwymusic.downloads.url", TestStandIns.downloadsUrl)
    }

    @AfterTest
    fun release() {
        // Other app tests open no dialog: without the setting the check fails quietly.
        System.clearProperty("wiwymusic.downloads.url")
        System.clearProperty("wiwymusic.standin.updateVersion")
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.click(text: String) {
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    @Test
    fun aNewerReleaseIsOfferedAndAceptarEndsInThisSystemsUpdater() = runComposeUiTest {
        var exited = false
        startApp(onExit = { exited = true })
        waitForText("Quick picks")
        waitFor("Update available")
        waitFor("WiwyMusic 1.1.0")
        click("Aceptar")
        // The macOS updater takes this system's update and refuses the stand-in's plain http download.
        waitFor("La dirección de actualización no es segura.")
        assertFalse(exited)
        assertTrue(DesktopInstallerUpdater.state.value is DesktopMacUpdater.State.Failed)
        // Closed by a click beside it, the dialog keeps no error: the next check offers the update without it.
        onAllNodes(isRoot())[0].performTouchInput { down(Offset(5f, 5f)); up() }
        waitUntil { onAllNodes(hasText("WiwyMusic 1.1.0")).fetchSemanticsNodes().isEmpty() }
        WiwyAccount.updateRequest++
        waitFor("WiwyMusic 1.1.0")
        assertEquals(0, onAllNodes(hasText("no es segura", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun onlyAManualCheckTellsThatNothingIsNewerOrWhyItFailed() = runComposeUiTest {
        System.setProperty("wiwymusic.standin.updateVersion", "1.0.0")
        // A request of an earlier session (before a new sign-in) is no manual check of this one.
        WiwyAccount.updateRequest++
        startApp()
        waitForText("Quick picks")
        Thread.sleep(1_000)
        waitForIdle()
        assertEquals(0, onAllNodes(hasText("Ya tienes", substring = true)).fetchSemanticsNodes().size)
        WiwyAccount.updateRequest++
        waitFor("Ya tienes la versión más reciente: 1.0.0")
        click("Aceptar")
        waitUntil { onAllNodes(hasText("Ya tienes", substring = true)).fetchSemanticsNodes().isEmpty() }
        System.setProperty("wiwymusic.downloads.url", "http://127.0.0.1:1")
        WiwyAccount.updateRequest++
        waitFor("No se pudo buscar la actualización")
        assertTrue(DesktopUpdateChecker.lastFailure!!.startsWith("No se pudo buscar la actualización"))
        click("Aceptar")
        // Launch at login: not offered here, so its switch is off and disabled.
        click("Ajustes")
        waitFor("No disponible en este sistema")
        onNode(hasText("Abrir WiwyMusic al iniciar sesión") and isToggleable()).assertIsNotEnabled()
    }

    @Test
    fun versionsCompareByTheirNumericParts() {
        assertTrue(DesktopUpdateChecker.isNewer("1.10.0", "1.9.0"))
        assertTrue(DesktopUpdateChecker.isNewer("1.0.1", "1.0"))
        assertFalse(DesktopUpdateChecker.isNewer("1.0.0", "1.0"))
        assertFalse(DesktopUpdateChecker.isNewer("0.9.9", "1.0.0"))
        assertEquals("1.2.0", DesktopMacUpdater.packageVersionFor("1.2"))
        assertEquals("1.2.3", DesktopMacUpdater.packageVersionFor("1.2.3.4-beta"))
    }

    @Test
    fun launchAtLoginCannotBeSetHere() {
        val failure = assertFailsWith<IllegalStateException> { DesktopLoginItem.setEnabled(true) }
        assertEquals("No se pudo acceder al inicio automático de macOS.", failure.message)
    }
}
