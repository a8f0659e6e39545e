/*
 * Applies the volume state's current value to the shared playback engine; a null engine reference
 * throws UninitializedPropertyAccessException.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun syncVolume(playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>, volume: MutableState<Float>) =
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .setVolume(volume.value)
