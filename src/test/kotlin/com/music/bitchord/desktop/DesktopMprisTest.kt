/*
 * Drives the running app through its screen and through a separate, unshared D-Bus connection to
 * the MPRIS object the app exports. Playback status, metadata, position, shuffle and loop status
 * are read over the Properties interface, and they must follow both screen clicks and remote
 * PlayPause, Next and Previous calls. The steps run strictly in order: each eventually waits for
 * the state the previous action caused before the next one acts. At the end the test clears the
 * visibility state it gave startApp, and the app's bus name must then drop off the bus's name
 * list.
 */
package com.music.bitchord.desktop

import TestStandIns
import click
import eventually
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import androidx.compose.runtime.mutableStateOf
import startApp
import waitForText
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/** The desktop's media controls reach the app over MPRIS on a private session bus. */
@OptIn(ExperimentalTestApi::class)
class DesktopMprisTest {
    @Test
    fun mediaControlsActAndThePlayerTellsWhatPlays() = runComposeUiTest {
        // Read only for its side effect, before the app starts and before the test builds its own
        // connection.
        TestStandIns.sessionBus
        // Handed to startApp; setting it to false near the end is what makes the app leave.
        val shown = mutableStateOf(true)
        startApp(shown)
        waitForText("Quick picks")
        // withShared(false) gives the test a connection of its own, and use closes it when the
        // block ends.
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
            val player = bus.getRemoteObject(DesktopMprisController.NAME, DesktopMprisController.PATH, MprisPlayer::class.java)
            val properties = bus.getRemoteObject(DesktopMprisController.NAME, DesktopMprisController.PATH, Properties::class.java)
            // Properties.Get may hand back a Variant; this returns its inner value, or the value
            // itself when it is not wrapped.
            fun Any?.unwrapped() = (this as? Variant<*>)?.value ?: this
            fun get(name: String): Any? = properties.Get<Any?>("org.mpris.MediaPlayer2.Player", name).unwrapped()
            // Metadata is a map whose entries are Variants themselves, so the title needs a second
            // unwrap.
            fun title() = (get("Metadata") as Map<*, *>)["xesam:title"].unwrapped()
            // Before any song is picked, the player must report "Stopped".
            assertEquals("Stopped", get("PlaybackStatus"))
            click(hasText("Buscar"))
            onNode(hasSetTextAction()).performTextInput("luis miguel")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
            click(hasText("Amor en la Bahía"))
            eventually("playing") { get("PlaybackStatus") == "Playing" && title() == "Amor en la Bahía" }
            // MPRIS positions are in microseconds, so 1_000_000 means at least one second has
            // played.
            eventually("its position moving") { get("Position") as Long >= 1_000_000 }
            player.PlayPause()
            eventually("paused") { get("PlaybackStatus") == "Paused" }
            player.Next()
            eventually("the next song") { title() == "Siempre Diciembre" && get("PlaybackStatus") == "Playing" }
            player.Previous()
            eventually("the song before") { title() == "Amor en la Bahía" }
            // As while the window is hidden to the tray: nothing recomposes, the player still tells what plays.
            mainClock.autoAdvance = false
            player.Next()
            eventually("the next song, nothing recomposing") { title() == "Siempre Diciembre" }
            mainClock.autoAdvance = true
            click(hasContentDescription("Aleatorio"))
            click(hasContentDescription("Repetir"))
            // One press of Repeat must show as LoopStatus "Playlist".
            eventually("shuffle and repeat") { get("Shuffle") == true && get("LoopStatus") == "Playlist" }
            // The app leaves: so does its name.
            val names = bus.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            // Checked first, so that the later absence is caused by hiding the app.
            assertEquals(true, DesktopMprisController.NAME in names.ListNames())
            shown.value = false
            eventually("the name gone") { DesktopMprisController.NAME !in names.ListNames() }
        }
    }
}
