/*
 * Disposal result that stops the given tray controller when composition drops it.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class TrayDisposable(private val tray: DesktopStatusNotifierController) : DisposableEffectResult {
    override fun dispose() = tray.stop()
}
