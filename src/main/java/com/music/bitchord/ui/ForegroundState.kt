package com.music.bitchord.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Composable that observes the current lifecycle and exposes a single
 * boolean — true while the lifecycle is at least RESUMED. The value is
 * re-evaluated on every lifecycle event.
 */
@Composable
fun rememberIsForeground(): Boolean {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state so the first composition is correct before any event arrives.
    // A new lifecycle starts fresh state.
    val state = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // Reads the owner's state rather than the event, so any event resyncs the value.
        val observer = LifecycleEventObserver { owner, _ ->
            state.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Detaches when the lifecycle changes or this leaves composition.
        onDispose { lifecycle.removeObserver(observer) }
    }
    return state.value
}
