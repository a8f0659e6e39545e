package com.music.bitchord.ui.player

// Register this track as the drag target.
internal fun QueueSectionDragStartAction(drag: QueueDrag, track: QueueTrack, section: QueueSection): () -> Unit = { drag.start(track.key, section) }
