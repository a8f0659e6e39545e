package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.music.valdetec.ui.player.SystemVolume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The volume bar's state: the shown [level], starting at the system volume,
// set by a finger drag through [drag], which also sets the system volume.
@Stable
class PlayerVolume(private val system: SystemVolume, private val scope: CoroutineScope) {
  /**
   * Read once at construction; nothing in this class follows later system volume changes.
   */
  val level: Animatable<Float, AnimationVector1D> = Animatable(system.level.value)

  // Whether a finger is on the bar.
  var dragging: Boolean by mutableStateOf(false)
    private set

  // Finger down or moving: snap the level to [to] and set the system volume
  // to it.
  fun drag(to: Float) {
    dragging = true
    // snapTo runs in a launched coroutine, so the system volume can be set before the shown level
    // catches up.
    scope.launch {
      level.snapTo(to)
    }
    system.set(to)
  }

  // Finger lifted — clears [dragging].
  fun release() {
    dragging = false
  }
}
