/*
 * Loops a marquee scroll: resets the offset, waits the start delay, slides left by travelPx at
 * constant speed, then snaps back and pauses five seconds.
 */
package com.music.valdetec.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal suspend fun animateMarqueeText(
    offsetX: Animatable<Float, AnimationVector1D>,
    travelPx: Int,
    density: Density,
    startDelayMillis: Long,
) {
    offsetX.snapTo(0f)
    if (travelPx <= 0) return
    val speedPxPerMs = with(density) { 26.dp.toPx() } / 1_000f
    // At 26 dp per second and density 2.0, speed is 0.052 px/ms, so 520 px scrolls in 10,000 ms;
    // minimum 400 ms.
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
