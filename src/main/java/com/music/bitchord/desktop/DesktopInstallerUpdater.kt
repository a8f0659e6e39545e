/*
 * Picks the platform updater on every call by checking DesktopPlatform.isWindows each time, so
 * state, update, reset and fail always reach the same updater.
 */
package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopMacUpdater
import com.music.valdetec.desktop.DesktopPlatform
import com.music.valdetec.desktop.DesktopWindowsUpdater
import kotlinx.coroutines.flow.StateFlow

/** This system's installer update: the Windows installer on Windows, else the macOS app bundle (which refuses elsewhere). */
object DesktopInstallerUpdater {
    val state: StateFlow<DesktopMacUpdater.State>
        get() = if (DesktopPlatform.isWindows()) DesktopWindowsUpdater.state else DesktopMacUpdater.state

    /**
     * Only the Windows updater receives the checksum and size from the update info. The macOS
     * updater gets just the url and version.
     */
    suspend fun update(info: DesktopUpdateChecker.UpdateInfo) {
        if (DesktopPlatform.isWindows()) DesktopWindowsUpdater.update(info.url, info.version, info.sha256, info.size)
        else DesktopMacUpdater.update(info.url, info.version)
    }

    fun reset() = if (DesktopPlatform.isWindows()) DesktopWindowsUpdater.reset() else DesktopMacUpdater.reset()

    fun fail(message: String) = if (DesktopPlatform.isWindows()) DesktopWindowsUpdater.fail(message) else DesktopMacUpdater.fail(message)
}
