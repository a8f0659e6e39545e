/*
 * Passes the selected audio quality's enum constant name, as a string, to the shared playback
 * engine.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Throws UninitializedPropertyAccessException while the engine reference still holds null.
 */
internal suspend fun syncAudioQuality(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    audioQuality: MutableState<DesktopAudioQuality>
) = (playbackEngine.element
    ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
    .setAudioQuality(audioQuality.value.name)
