/*
 * Sets the tray icon from bundled resource bytes, doing nothing while the tray icon setting is
 * off.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.valdetec.desktop.DesktopPlatform
import valdetec.desktopapp.generated.resources.Res

internal suspend fun loadTrayIcon(
    tray: DesktopStatusNotifierController,
    trayIconEnabled: MutableState<Boolean>
) {
    if (!trayIconEnabled.value) return
    // macOS gets the PNG logo, other platforms the SVG one
    if (DesktopPlatform.isMac()) {
        // runCatching swallows a failed read, so no icon setter is called then.
        runCatching { Res.readBytes("drawable/wiwymusic_logo.png") }
            .onSuccess(tray::setIconPng)
        // Returning here keeps macOS from also getting the SVG.
        return
    }
    runCatching { Res.readBytes("drawable/logo.svg") }
        .onSuccess(tray::setIcon)
}
