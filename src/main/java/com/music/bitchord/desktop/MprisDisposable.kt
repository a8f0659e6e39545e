/*
 * Disposal result that stops the given DesktopMprisController when its effect leaves composition.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class MprisDisposable(private val mprisController: DesktopMprisController) : DisposableEffectResult {
    override fun dispose() = mprisController.stop()
}
