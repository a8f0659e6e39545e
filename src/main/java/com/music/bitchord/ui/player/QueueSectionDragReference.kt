package com.music.bitchord.ui.player

// Forwards drag deltas to [QueueDrag.drag].
internal fun QueueSectionDragReference(drag: QueueDrag): (Float) -> Unit = drag::drag
