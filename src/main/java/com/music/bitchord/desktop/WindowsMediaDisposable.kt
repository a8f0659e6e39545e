/*
 * Disposal result that calls DesktopWindowsMedia.stop() when its effect ends.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class WindowsMediaDisposable : DisposableEffectResult {
    override fun dispose() = DesktopWindowsMedia.stop()
}
