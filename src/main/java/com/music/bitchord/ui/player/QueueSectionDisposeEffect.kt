package com.music.bitchord.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Safety net — clean up the drag state if the row leaves composition
// mid-drag.
internal class QueueSectionDisposeEffect(private val drag: QueueDrag, private val track: QueueTrack) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    // Runs when the effect leaves composition or restarts on a key change, not on every
    // recomposition.
    return scope.onDispose { drag.end(track.key) }
  }
}
