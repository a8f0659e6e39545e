/*
 * Pure unit checks of the desktop installers' helpers, run without any network or real install.
 * They cover which download addresses the Windows updater accepts, how the macOS and Windows
 * updaters quote values for their scripts, and which values they refuse. They also check how the
 * app bundle is found from an executable path, how native media command codes are routed, and how
 * native login-item codes map to statuses. The only file system use is a temporary directory tree
 * that the bundle test builds.
 */
package com.music.valdetec.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The installers' rules: which download is trusted, how scripts quote, where the app bundle is, native codes. */
class DesktopInstallerRulesTest {
    @Test
    fun onlyTheWindowsChannelsDownloadIsTrusted() {
        // Both addresses are accepted. An explicit :443 counts the same as the default https port.
        DesktopWindowsUpdater.trustedUrl("https://downloads.example/api/ota/windows/download")
        DesktopWindowsUpdater.trustedUrl("https://console.example:443/api/ota/windows/download")
        // Each address is refused: plain http, an unlisted host, another port, user info in the
        // authority, or another platform's download path.
        listOf(
            "http://downloads.example/api/ota/windows/download",
            "https://elsewhere.example/api/ota/windows/download",
            "https://downloads.example:8443/api/ota/windows/download",
            "https://me@downloads.example/api/ota/windows/download",
            "https://downloads.example/api/ota/macos/download",
        ).forEach { assertFailsWith<IllegalArgumentException>(it) { DesktopWindowsUpdater.trustedUrl(it) } }
    }

    @Test
    fun scriptsQuoteWhatTheyAreGiven() {
        // POSIX quoting closes the quote, adds an escaped quote and reopens, so it's becomes
        // 'it'\''s'. PowerShell instead doubles the single quote.
        assertEquals("'it'\\''s'", DesktopMacUpdater.shellQuote("it's"))
        assertEquals("'a''b'", DesktopWindowsUpdater.psQuote("a'b"))
        val mac = DesktopMacUpdater.installerScript(Path.of("/Apps/Wiwy's/WiwyMusic.app"), Path.of("/tmp/s"), Path.of("/tmp/u.dmg"), 42)
        // The app path is quoted while the process id goes in bare.
        assertTrue("APP='/Apps/Wiwy'\\''s/WiwyMusic.app'" in mac && "PID=42" in mac, mac)
        val windows = DesktopWindowsUpdater.installerScript(Path.of("C:/t/i'.exe"), Path.of("C:/W/WiwyMusic.exe"), "1.1.0", 42)
        // Backslashes are turned into forward slashes first, so the check holds whichever
        // separator Path uses on the running system.
        assertTrue("'C:/t/i''.exe'" in windows.replace('\\', '/') && "-Dbitchord.version=1.1.0'" in windows, windows)
        // Version and process id go in unquoted, so anything else is refused.
        assertFailsWith<IllegalArgumentException> { DesktopWindowsUpdater.installerScript(Path.of("i"), Path.of("a"), "1.1.0; x", 42) }
        assertFailsWith<IllegalArgumentException> { DesktopWindowsUpdater.installerScript(Path.of("i"), Path.of("a"), "1.1.0", 0) }
    }

    @Test
    fun theAppBundleIsTheNearestAppFolderAbove() {
        val root = Files.createTempDirectory("bundle")
        // Builds the executable's usual place inside a bundle: Contents/MacOS under a folder
        // ending in .app.
        val executable = Files.createDirectories(root.resolve("Apps/WiwyMusic.app/Contents/MacOS")).resolve("WiwyMusic")
        Files.writeString(executable, "")
        assertEquals(root.resolve("Apps/WiwyMusic.app"), DesktopMacUpdater.findAppBundle(executable))
        // Starting above any .app folder, the upward search finds none.
        assertNull(DesktopMacUpdater.findAppBundle(root.resolve("Apps")))
    }

    @Test
    fun nativeMediaCommandsReachTheirActions() {
        val calls = mutableListOf<String>()
        val controller = DesktopMacMedia.Controller({ calls += "play" }, { calls += "pause" }, { calls += "toggle" }, { calls += "next" }, { calls += "previous" })
        (0..5).forEach { DesktopMacMedia.routeCommand(it, controller) }
        assertEquals(listOf("play", "pause", "toggle", "next", "previous"), calls)
    }

    @Test
    fun nativeLoginItemCodes() {
        // The codes 0, 1, 2 and 3 map in order, and 9 maps to UNAVAILABLE.
        assertEquals(
            listOf(DesktopMacLoginItem.Status.DISABLED, DesktopMacLoginItem.Status.ENABLED, DesktopMacLoginItem.Status.REQUIRES_APPROVAL, DesktopMacLoginItem.Status.NOT_FOUND, DesktopMacLoginItem.Status.UNAVAILABLE),
            listOf(0, 1, 2, 3, 9).map(DesktopMacLoginItem::fromNative),
        )
    }
}
