/*
 * Builds a callback that ends the drag for one queue track.
 */
package com.music.bitchord.ui.player

internal fun QueueSectionDragEndAction(drag: QueueDrag, track: QueueTrack): () -> Unit = { drag.end(track.key) }
