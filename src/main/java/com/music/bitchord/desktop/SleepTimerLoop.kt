package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Advances the tick once per second while a sleep timer is set.
suspend fun sleepTimerLoop(sleepTimerMinutes: State<Int?>, sleepTimerTick: MutableState<Long>) {
    // The first pass adds nothing, so the tick only rises after a full second. One more rise
    // happens after the timer is cleared.
    var ticked = false
    while (true) {
        if (ticked) sleepTimerTick.value = sleepTimerTick.value + 1
        if (sleepTimerMinutes.value == null) return
        if (!coroutineContext.isActive) return
        delay(1000L)
        ticked = true
    }
}
