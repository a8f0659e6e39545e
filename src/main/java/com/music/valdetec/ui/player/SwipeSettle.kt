/*
 * Springs a swipe offset onto its latest target with medium-low stiffness, and skips a restart
 * when the target is unchanged.
 */
package com.music.valdetec.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Springs [swipeSettle] to [newest] unless it is already heading there.
 */
internal suspend fun settleSwipe(newest: Float, swipeSettle: Animatable<Float, AnimationVector1D>) {
    // Repeated calls with the same target leave the running animation uninterrupted.
    if (newest != swipeSettle.targetValue) {
        swipeSettle.animateTo(newest, spring(stiffness = Spring.StiffnessMediumLow))
    }
}
