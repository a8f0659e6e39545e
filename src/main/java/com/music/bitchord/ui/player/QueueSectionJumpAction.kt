package com.music.bitchord.ui.player

// Jump action.
internal fun QueueSectionJumpAction(onJumpTo: (Int) -> Unit, track: QueueTrack): () -> Unit = { onJumpTo(track.timelineIndex) }
