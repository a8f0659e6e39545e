/*
 * Sends the equalizer on/off flag, the balance value and a curve to the shared playback engine.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.State
import com.music.valdetec.desktop.DesktopEqualizerSettings
import kotlin.jvm.internal.Ref

/**
 * The curve comes from DesktopEqualizerSettings on each call instead of being a parameter, and a
 * null engine reference throws.
 */
internal suspend fun syncEqualizer(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    eqEnabled: State<Boolean>,
    eqBalance: State<Float>
) = (playbackEngine.element
    ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized"))
    .setEqualizer(
        eqEnabled.value,
        DesktopEqualizerSettings.curve(),
        eqBalance.value
    )
