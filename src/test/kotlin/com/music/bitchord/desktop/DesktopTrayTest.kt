/*
 * Drives the desktop tray end to end over D-Bus. After the app starts, a second bus connection
 * reads the watcher's registered items and finds this process's item by its pid. It then reads the
 * item's Title and sends menu Event calls while the Compose test searches for and plays songs.
 * Closing the window is checked twice: while the item is held, onCloseRequest returns false and
 * hides the window, and menu entries show it again. Afterwards the bus address points at a path
 * that does not exist, a new controller reports unavailable, and closing returns true. The bus
 * address is put back in a finally block so that later tests see the original value.
 */
package com.music.bitchord.desktop

import TestStandIns
import eventually
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.music.valdetec.desktop.DesktopWindowVisibility
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import startApp
import waitForText

/** The tray icon on a private session bus, held by a StatusNotifierWatcher, and closing the window to it. */
@OptIn(ExperimentalTestApi::class)
class DesktopTrayTest {
    @Test
    fun theTrayNamesTheSongItsMenuActsAndClosingHidesTheWindow() = runComposeUiTest {
        // The value is discarded. It is read before startApp so that whatever its getter sets up
        // is ready when the app first reaches the bus.
        TestStandIns.sessionBus
        // The same state object is handed to startApp and is set to false below, so that the app
        // leaves composition before the no-tray half of the test.
        val shown = mutableStateOf(true)
        startApp(shown)
        waitForText("Quick picks")
        // withShared(false) gives this test a connection of its own, and use closes it when the
        // block ends, before the bus address is changed.
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { bus ->
            val watcher = bus.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
            val registered = watcher.Get<Any?>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems")
            // The expected name is this JVM's pid followed by the suffix 1. The check is a
            // substring match on the property's text form, so the container type that comes back
            // does not matter.
            val name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            assertTrue(name in registered.toString(), "$registered")
            val item = bus.getRemoteObject(name, DesktopStatusNotifierController.ITEM_PATH, Properties::class.java)
            val menu = bus.getRemoteObject(name, DesktopStatusNotifierController.MENU_PATH, DbusMenu::class.java)
            // The property may arrive wrapped in a Variant or bare. Unwrapping it lets the
            // comparisons below match against the plain string.
            fun title() = item.Get<Any?>("org.kde.StatusNotifierItem", "Title").let { (it as? Variant<*>)?.value ?: it }
            // Asks for the label of every menu entry, since an empty id list requests them all,
            // and maps each label to its id. If two entries share a label, associate keeps the
            // later id.
            fun entries() = menu.GetGroupProperties(emptyList(), listOf("label")).associate { it.properties["label"]?.value to it.id }
            fun labels() = entries().keys
            // Looks up the current id by label on every click, so a menu rebuilt after a state
            // change is still addressed correctly. getValue throws if the label is absent.
            fun click(label: String) = menu.Event(entries().getValue(label), "clicked", Variant(0), UInt32(0))
            // Before anything plays, the title is the app's own name.
            assertEquals("WiwyMusic", title())
            onAllNodes(hasText("Buscar") and hasClickAction())[0].performClick()
            onNode(hasSetTextAction()).performTextInput("luis miguel")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
            eventually("results") { onAllNodes(hasText("Amor en la Bahía")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Amor en la Bahía") and hasClickAction())[0].performClick()
            // The title and the menu labels update on their own schedule, so both are polled
            // together until the playing song shows up in each.
            eventually("the song in the tray") { title() == "Amor en la Bahía — Luis Miguel" && "Pausar" in labels() }
            assertTrue("Amor en la Bahía — Luis Miguel" in labels())
            click("Siguiente")
            // Each title has the form song — artist. Next followed by Previous must land back on
            // the first song.
            eventually("the next song") { title() == "Siempre Diciembre — Luis Miguel" }
            click("Anterior")
            eventually("the song before") { title() == "Amor en la Bahía — Luis Miguel" }
            click("Pausar")
            // Pausing appends the paused marker to the title and relabels the toggle entry, so
            // both are awaited together.
            eventually("paused") { title() == "Amor en la Bahía — Luis Miguel (en pausa)" && "Reproducir" in labels() }
            // With a tray, closing hides the window; the menu shows it again.
            assertFalse(DesktopWindowVisibility.onCloseRequest())
            assertFalse(DesktopWindowVisibility.visible.value)
            // This menu entry both shows the hidden window and opens the settings screen, which is
            // confirmed by one of that screen's texts.
            click("Ajustes")
            eventually("settings") { DesktopWindowVisibility.visible.value && onAllNodes(hasText("Idioma de la aplicación")).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(DesktopWindowVisibility.onCloseRequest())
            // The now-playing entry makes the window visible again after the second hide.
            click("Reproduciendo ahora")
            eventually("the window back") { DesktopWindowVisibility.visible.value }
        }
        // Without a tray host nothing holds the item, so nothing keeps the app running: closing exits.
        shown.value = false
        // Lets the composition settle after the app is taken out, before the bus address is
        // swapped.
        waitForIdle()
        val address = System.getProperty("DBUS_SESSION_BUS_ADDRESS")
        System.setProperty("DBUS_SESSION_BUS_ADDRESS", "unix:path=/nonexistent/bus")
        try {
            // The controller is built while no bus can be reached and is stopped at once. Only its
            // available flag is read.
            assertFalse(DesktopStatusNotifierController().also { it.stop() }.available)
        } finally {
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
        }
        assertTrue(DesktopWindowVisibility.onCloseRequest())
    }
}
