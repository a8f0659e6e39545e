package com.music.valdetec.ui.player

/**
 * Example: a run with durationMs 500 has a spanMs of 590.
 */
internal class ScrollRun(
    val id: Int,
    val delta: Float,
    val durationMs: Int,
) {
    /** Time span of the run: its duration stretched by 18%. */
    val spanMs: Float get() = durationMs * 1.18f
}
