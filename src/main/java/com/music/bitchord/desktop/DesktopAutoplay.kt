package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopListenTogether

object DesktopAutoplay {
    /** Songs left after the current one at which autoplay adds more. */
    private const val LOW_WATER = 2

    /** Autoplay adds radio songs when the queue is about to run out and no load is running. */
    fun queueNeedsRefresh(enabled: Boolean, repeatAll: Boolean, queueIndex: Int, queueSize: Int, prefetchStarted: Boolean): Boolean =
        enabled && !repeatAll && !prefetchStarted && queueSize - 1 - queueIndex <= LOW_WATER

    /**
     * Whether autoplay adds songs here: in a party the party decides, and only its autoplay supplier adds them;
     * outside one, the user's setting.
     */
    fun enabled(party: DesktopListenTogether.State, local: Boolean): Boolean =
        if (party.inParty) party.playback.autoplayEnabled && party.playback.autoplaySupplier == party.you?.memberId else local
}
