package com.music.bitchord.ui.player

// Forwards drag deltas to [QueueDrag.drag].
internal fun QueueSectionDragReference(receiver: QueueDrag): (Float) -> Unit = receiver::drag
