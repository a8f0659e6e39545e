package com.music.bitchord.desktop

/** True iff the party queue already carries [added]. */
private fun partyQueueHasTrack(
    state: DesktopListenTogether.State,
    added: String,
): Boolean = state.queue.items.any { it.videoId == added }
