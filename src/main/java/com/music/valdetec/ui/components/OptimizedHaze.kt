package com.music.valdetec.ui.components

import androidx.compose.ui.Modifier
import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/**
 * Optimized version of hazeEffect that uses a fixed lower input scale.
 */
fun Modifier.optimizedHazeEffect(
    state: HazeState,
    style: HazeStyle = HazeStyle.Unspecified,
    block: (HazeEffectScope.() -> Unit)? = null,
): Modifier {
    // 0.33f is approximately 1/3 of the physical resolution.
    return hazeEffect(state, style) {
        inputScale = HazeInputScale.Fixed(0.33f)
        // This runs after the fixed scale is set, so a caller's block can still override the input
        // scale.
        block?.invoke(this)
    }
}
