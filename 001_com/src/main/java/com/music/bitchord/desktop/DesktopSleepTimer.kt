package com.music.bitchord.desktop

/** The sleep timer's deadline; the app pauses playback once it has passed. */
object DesktopSleepTimer {
    @Volatile
    private var deadlineNanos: Long? = null

    fun start(minutes: Int) {
        deadlineNanos = System.nanoTime() + minutes * 60_000_000_000L
    }

    fun cancel() {
        deadlineNanos = null
    }

    /** Milliseconds left, or null while no timer is set. */
    fun remainingMs(): Long? = deadlineNanos?.let { maxOf(0L, (it - System.nanoTime()) / 1_000_000) }

    fun isExpired(): Boolean = remainingMs() == 0L
}
