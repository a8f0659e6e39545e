package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopListenTogether

/** True iff the party queue already carries [added]. */
internal fun partyQueueHasTrack(
    state: DesktopListenTogether.State,
    added: String,
): Boolean = state.queue.items.any { it.videoId == added }

/** The wait of [topUpPartyAutoplayState]: a party state whose queue holds [added]. */
internal fun topUpPartyAutoplayMatch(added: String): suspend (DesktopListenTogether.State) -> Boolean = { partyQueueHasTrack(it, added) }
