/*
 * Wraps sleep timer cycling as a no-argument function object that passes both timer states to
 * cycleSleepTimer on each call.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.State

internal class CycleSleepTimerAction(
    private val sleepAfterTrack: State<Boolean>,
    private val sleepTimerMinutes: State<Int?>,
) : () -> Unit {
    override fun invoke() = cycleSleepTimer(sleepAfterTrack, sleepTimerMinutes)
}
