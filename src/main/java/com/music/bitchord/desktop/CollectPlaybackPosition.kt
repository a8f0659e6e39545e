package com.music.bitchord.desktop

import com.music.valdetec.playback.PlaybackPosition
import kotlin.jvm.internal.Ref

internal suspend fun collectPlaybackPosition(
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    playerPosition: PlaybackPosition,
) {
    // The engine must be set before this runs. It is read once, so a later replacement is not
    // followed.
    val engine = playbackEngine.element
        ?: throw UninitializedPropertyAccessException("lateinit property playbackEngine has not been initialized")
    // Suspends until the flow ends or the caller is cancelled.
    engine.state.collect { playerState ->
        // Mirror the engine's sampled position, seek count and audio state into the shared clock.
        playerPosition.report(playerState.positionMs, playerState.positionSampledAtNanos)
        playerPosition.seeks = playerState.seeks
        // Position advances only while audio is not awaited.
        playerPosition.advancing = !playerState.awaitingAudio
    }
}
