/*
 * Disposal result that calls DesktopMacMedia.stop() when its effect leaves composition.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.music.valdetec.desktop.DesktopMacMedia

internal class MacMediaDisposable : DisposableEffectResult {
    override fun dispose() = DesktopMacMedia.stop()
}
