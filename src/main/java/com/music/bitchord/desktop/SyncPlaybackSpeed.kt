/*
 * Copies the current playback speed state value into the shared playback engine, and throws if the
 * engine reference is still null.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun syncPlaybackSpeed(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    playbackSpeed: MutableState<Float>
) = (playbackEngine.element
    ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
    .setPlaybackSpeed(playbackSpeed.value)
