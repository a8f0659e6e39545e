package com.music.bitchord.ui.player

// Remove action.
internal fun QueueSectionRemoveAction(onRemove: (Int) -> Unit, track: QueueTrack): () -> Unit = { onRemove(track.timelineIndex) }
