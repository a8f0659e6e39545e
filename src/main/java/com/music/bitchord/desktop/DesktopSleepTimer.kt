package com.music.bitchord.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The sleep timer's deadline; the app pauses playback once it has passed. */
object DesktopSleepTimer {
    @Volatile
    private var deadlineNanos: Long? = null
    private val _minutes = MutableStateFlow<Int?>(null)
    private val _afterTrack = MutableStateFlow(false)

    /** The length the running timer was set to; null while none runs. */
    val minutes: StateFlow<Int?> = _minutes
    /** Playback stops at the end of the current track. */
    val afterTrack: StateFlow<Boolean> = _afterTrack

    fun start(minutes: Int) {
        deadlineNanos = System.nanoTime() + minutes * 60_000_000_000L
        _minutes.value = minutes
        _afterTrack.value = false
    }

    fun stopAfterTrack() {
        cancel()
        _afterTrack.value = true
    }

    fun cancel() {
        deadlineNanos = null
        _minutes.value = null
        _afterTrack.value = false
    }

    /** Milliseconds left, or null while no timer is set. */
    fun remainingMs(): Long? = deadlineNanos?.let { maxOf(0L, (it - System.nanoTime()) / 1_000_000) }

    fun isExpired(): Boolean = remainingMs() == 0L
}
