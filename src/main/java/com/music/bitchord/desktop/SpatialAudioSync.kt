/*
 * Copies the spatial audio, skip-silence and output precision settings from Compose state into the
 * desktop playback engine, one property at a time.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Each state value is read once per call, so the engine sees later changes only if this runs
 * again; an unset engine reference throws at the first assignment, before any setting is applied.
 */
internal fun spatialAudioSync(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    spatialAudio: MutableState<Boolean>,
    skipSilence: MutableState<Boolean>,
    outputPrecision: MutableState<String>,
) {
    // playbackEngine is a lateinit in the caller; reading it unset fails like a lateinit access.
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .spatialAudio = spatialAudio.value
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .skipSilence = skipSilence.value
    (playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
        .outputPrecision = outputPrecision.value
}
