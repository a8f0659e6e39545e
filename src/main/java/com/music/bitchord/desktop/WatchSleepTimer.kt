/*
 * Polls the sleep timer once per second while the coroutine stays active. When the timer has
 * expired, it cancels the timer and pauses the playback engine.
 */
package com.music.bitchord.desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

internal suspend fun watchSleepTimer(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>) {
    while (coroutineContext.isActive) {
        // With this one-second delay, an expiry can be noticed up to about a second late.
        delay(1_000)
        if (DesktopSleepTimer.isExpired()) {
            DesktopSleepTimer.cancel()
            (playbackEngine.element
                ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
                .pause()
        }
    }
}
