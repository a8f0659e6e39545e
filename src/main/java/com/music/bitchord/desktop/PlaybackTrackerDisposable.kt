/*
 * Disposal result that hands the previous value back to DesktopPlaybackTracker.onTrackChanged.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackTrackerDisposable(private val previous: Long) : DisposableEffectResult {
    override fun dispose() = DesktopPlaybackTracker.onTrackChanged(previous)
}
