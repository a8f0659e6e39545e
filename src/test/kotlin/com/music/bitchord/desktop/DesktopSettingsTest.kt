package com.music.bitchord.desktop

import com.music.valdetec.ui.player.PlayerPane
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import click
import com.music.valdetec.desktop.DesktopPlatform
import runApp
import waitForText as waitFor
import kotlin.test.Test
import kotlin.test.assertEquals

/** The settings page in the app, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopSettingsTest {
    @Test
    fun theTabOpensSettingsAndBackAndEscapeLeaveTheLicences() = runApp {
        click(hasText("Ajustes"))
        waitFor("Idioma de la aplicación")
        onNode(hasText("Licencias de código abierto")).performScrollTo()
        click(hasText("Licencias de código abierto"))
        waitFor("FFmpeg")
        click(hasContentDescription("Volver"))
        waitFor("Idioma de la aplicación")
        onNode(hasText("Licencias de código abierto")).performScrollTo()
        click(hasText("Licencias de código abierto"))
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
        assertEquals(null, overlays.sidePanel)
        assertEquals(4, session.value)
    }

    @Test
    fun accountRowsAndTheTitleBarSwitch() = runApp {
        click(hasText("Ajustes"))
        click(hasText("Mi cuenta WiwyMusic · Premium"))
        waitFor("Premium activo")
        click(hasContentDescription("Cerrar"))
        onNode(hasText("Barra de título del sistema")).performScrollTo()
        val ownFrame = DesktopPlatform.drawsOwnWindowFrame
        click(hasText("Barra de título del sistema"))
        assertEquals(!ownFrame, DesktopPlatform.drawsOwnWindowFrame)
        click(hasText("Barra de título del sistema"))
        assertEquals(ownFrame, DesktopPlatform.drawsOwnWindowFrame)
        onNode(hasText("Cerrar sesión")).performScrollTo()
        click(hasText("Cerrar sesión"))
        waitFor("Bienvenido a WiwyMusic")
    }
}
