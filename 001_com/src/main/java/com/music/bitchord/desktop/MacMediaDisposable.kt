package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops DesktopMacMedia when the owning effect leaves composition; holds no state.
 */
private class MacMediaDisposable : DisposableEffectResult {
    override fun dispose() = DesktopMacMedia.stop()
}
