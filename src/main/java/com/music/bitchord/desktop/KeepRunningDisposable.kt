/*
 * Disposal result that switches off keep-running-when-closed once its effect leaves composition.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.music.valdetec.desktop.DesktopWindowVisibility

internal class KeepRunningDisposable : DisposableEffectResult {
    override fun dispose() = DesktopWindowVisibility.setKeepRunningWhenClosed(false)
}
