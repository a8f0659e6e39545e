package com.music.valdetec.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal suspend fun animateArtistCreditsMarquee(
    offsetX: Animatable<Float, AnimationVector1D>,
    travelPx: Int,
    density: Density,
    startDelayMillis: Long,
) {
    // Reset before the early return, so text that no longer overflows is left at rest.
    offsetX.snapTo(0f)
    if (travelPx <= 0) return
    val speedPxPerMs = with(density) { 26.dp.toPx() } / 1_000f
    // Example: at density 2, speed is 0.052 px/ms, so 260 px takes 5000 ms; never under 400 ms.
    val scrollDurationMs = (travelPx / speedPxPerMs).roundToInt().coerceAtLeast(400)
    delay(startDelayMillis)
    while (true) {
        offsetX.animateTo(
            -travelPx.toFloat(),
            tween(durationMillis = scrollDurationMs, easing = LinearEasing),
        )
        offsetX.snapTo(0f)
        delay(5_000)
    }
}
