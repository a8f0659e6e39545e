package com.music.valdetec.playback

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Snapshot-backed playback position: the last reported `positionMs` together
 * with the `System.nanoTime()` it was sampled at.
 */
@Stable
class PlaybackPosition {
    /**
     * positionMs and sampledAtNanos are only written together by report(), so readers can
     * extrapolate the position from the pair.
     */
    var positionMs by mutableLongStateOf(0L)
        private set
    /**
     * Comparable only to other System.nanoTime() readings in this process; 0 until the first
     * report().
     */
    var sampledAtNanos by mutableLongStateOf(0L)
        private set

    /** Number of seeks observed so far. */
    var seeks by mutableIntStateOf(0)

    /** Whether playback is currently advancing. */
    var advancing by mutableStateOf(true)

    /** Stores a new position and the time it was sampled at. */
    fun report(positionMs: Long, sampledAtNanos: Long = System.nanoTime()) {
        this.positionMs = positionMs
        this.sampledAtNanos = sampledAtNanos
    }
}
