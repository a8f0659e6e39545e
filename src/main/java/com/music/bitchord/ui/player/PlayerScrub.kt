package com.music.bitchord.ui.player

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class PlayerScrub internal constructor() {
  // True while the thumb is held; [shown] then returns [value] instead of
  // the playback position.
  var scrubbing: Boolean by mutableStateOf(false)
    private set
  var value: Float by mutableFloatStateOf(0f)
    private set

  // Fraction of the last released seek, shown after release instead of the
  // player's position while it is set.
  internal var pendingSeek: Float? by mutableStateOf(null)

  // What the scrubber shows at [positionMs]/[durationMs].
  fun shown(positionMs: Long, durationMs: Long): Float {
    // A zero or negative duration shows 0; 30000 of 120000 ms gives 0.25.
    val playback = if (durationMs > 0L) positionMs.toFloat() / durationMs else 0f
    // Only the playback fraction is clamped, not [value] or [pendingSeek].
    return if (scrubbing) value else pendingSeek ?: playback.coerceIn(0f, 1f)
  }

  // Moves the held thumb to [to].
  fun drag(to: Float) {
    scrubbing = true
    this.value = to
  }

  // Lets go of the thumb and seeks to where it was dropped.
  fun release(seekTo: (Float) -> Unit) {
    // Set before [scrubbing] is cleared, so [shown] never drops back to the old position between
    // the two.
    pendingSeek = value
    seekTo(value)
    scrubbing = false
  }
}
