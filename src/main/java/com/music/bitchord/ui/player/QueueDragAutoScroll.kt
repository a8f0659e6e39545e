package com.music.bitchord.ui.player

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.withFrameNanos

// Scrolls by the drag's auto-scroll speed every frame (frame time capped at
// 1/30 s) until the list stops moving, telling the drag after each step.
internal suspend fun QueueDragAutoScroll(drag: QueueDrag, scrollScope: ScrollScope) {
  var last = withFrameNanos { it }
  while (true) {
    val now = withFrameNanos { it }
    val dt = (now - last) / 1.0E9f
    // Caps a long frame gap: 0.2 s at speed 600 scrolls 20 px, not 120.
    val cdt = dt.coerceAtMost(0.0333333333f)
    last = now
    // Zero consumed means the list has reached an edge.
    if (scrollScope.scrollBy(drag.autoScrollSpeed * cdt) == 0f) break
    drag.scrolled()
  }
}
