package com.music.bitchord.ui.components

import com.music.bitchord.ui.haptics.Haptic
import com.music.bitchord.ui.haptics.Haptics
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/**
 * Fires a single tick the moment the drag crosses [armAt], and
 * re-arms only once offset falls back below 80% of [armAt]. The 20% gap
 * is hysteresis so a finger jittering at the threshold doesn't fire a
 * tick per pixel.
 */
internal class ArmThresholdCollector(
    private val armed: Ref.BooleanRef,
    private val armAt: Float,
    private val haptics: Haptics,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Direction is ignored, so dragging either way arms the same.
        val travelled = abs(value)
        if (!armed.element && travelled >= armAt) {
            armed.element = true
            haptics.play(Haptic.Tick)
        } else if (armed.element && travelled < armAt * 0.8f) {
            armed.element = false
        }
    }
}
