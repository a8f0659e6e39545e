/*
 * Releases whatever engine the shared reference holds at disposal time, skipping null.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class PlaybackEngineDisposable(private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>) : DisposableEffectResult {
    override fun dispose() {
        playbackEngine.element?.release()
    }
}
