/*
 * Turns launch-at-login on or off and reports its state. On Windows it runs reg.exe against the
 * current user's Run key, and on other platforms it hands every call to DesktopMacLoginItem.
 * status queries the WiwyMusic value and compares it with the quoted launcher path, while
 * setEnabled adds or deletes that value and then re-runs status.
 */
package com.music.valdetec.desktop

import java.nio.file.Path

internal object DesktopLoginItem {
    fun status(): DesktopMacLoginItem.Status {
        if (!DesktopPlatform.isWindows()) return DesktopMacLoginItem.status()
        // Returns UNAVAILABLE unless the process was started from WiwyMusic.exe.
        val executable = executable() ?: return DesktopMacLoginItem.Status.UNAVAILABLE
        val process = ProcessBuilder(
            "reg.exe",
            "query",
            KEY,
            "/v",
            "WiwyMusic",
        ).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        return if (
            process.waitFor() == 0 &&
            output.lineSequence().any {
                // Lines without REG_SZ become empty and never match; the quotes mirror how
                // setEnabled writes the value.
                it.substringAfter("REG_SZ", "").trim().equals("\"$executable\"", ignoreCase = true)
            }
        ) {
            DesktopMacLoginItem.Status.ENABLED
        } else {
            DesktopMacLoginItem.Status.DISABLED
        }
    }

    fun setEnabled(enabled: Boolean): DesktopMacLoginItem.Status {
        if (!DesktopPlatform.isWindows()) return DesktopMacLoginItem.setEnabled(enabled)
        val executable = executable()
            ?: error("Abre la versión instalada de WiwyMusic para cambiar esta opción")
        val command = if (enabled) {
            listOf(
                "reg.exe",
                "add",
                KEY,
                "/v",
                "WiwyMusic",
                "/t",
                "REG_SZ",
                "/d",
                "\"$executable\"",
                "/f",
            )
        } else {
            listOf("reg.exe", "delete", KEY, "/v", "WiwyMusic", "/f")
        }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor() == 0) { "Windows no permitió cambiar el inicio automático" }
        // Re-querying reports what the registry actually holds rather than what was requested.
        return status()
    }

    fun openSystemSettings() = DesktopMacLoginItem.openSystemSettings()

    // Only the installed launcher executable can be registered for autostart.
    private fun executable(): String? =
        ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { Path.of(it).fileName.toString().equals("WiwyMusic.exe", ignoreCase = true) }

    private const val KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
}
