/*
 * Animates a panel's opacity fully in or fully out over 200 milliseconds with fast-out-slow-in
 * easing, suspending until the fade ends.
 */
package com.music.valdetec.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Fades the panel fully in when [settled], fully out otherwise.
 */
internal suspend fun fadePanel(settled: Boolean, panelFade: Animatable<Float, AnimationVector1D>) {
    // A new call interrupts any running fade and starts from the current value.
    panelFade.animateTo(
        targetValue = if (settled) 1f else 0f,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
    )
}
