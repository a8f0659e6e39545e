package com.music.bitchord.desktop

object DesktopAutoplay {
    /** Songs left after the current one at which autoplay adds more. */
    private const val LOW_WATER = 2

    /** Autoplay adds radio songs when the queue is about to run out and no load is running. */
    fun queueNeedsRefresh(enabled: Boolean, repeatAll: Boolean, queueIndex: Int, queueSize: Int, prefetchStarted: Boolean): Boolean =
        enabled && !repeatAll && !prefetchStarted && queueSize - 1 - queueIndex <= LOW_WATER
}
