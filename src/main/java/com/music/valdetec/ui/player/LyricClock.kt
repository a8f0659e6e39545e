package com.music.valdetec.ui.player

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.unit.dp

/**
 * Where the lyrics are between the player's samples: the last sample [hold] was given, run on by the monotonic clock
 * while the song plays.
 */
class LyricClock {
    @Volatile private var heldMs = 0L
    @Volatile private var heldAtMs = 0L

    fun hold(positionMs: Long, nowMs: Long) {
        heldAtMs = nowMs
        heldMs = positionMs
    }

    /** The position at [nowMs]: at most a second past the last sample, as the player samples far more often. */
    fun at(nowMs: Long): Long = heldMs + (nowMs - heldAtMs).coerceIn(0L, 1_000L)
}

fun nanosToMs(nanos: Long): Long = nanos / 1_000_000L

/** The lyrics' scroll: a quick start that settles slowly. */
val LYRIC_EASING: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/** The instrumental gap's three dots. */
val GAP_DOT_SIZE = 8.dp
val GAP_DOT_GAP = 6.dp
