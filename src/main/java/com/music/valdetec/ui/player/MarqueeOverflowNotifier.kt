package com.music.valdetec.ui.player

// Reports whether the marquee text overflows its available width.
internal suspend fun notifyOverflowChange(onOverflowChange: (Boolean) -> Unit, overflowing: Boolean) {
    // Forwards every report, including repeats of the same value.
    onOverflowChange(overflowing)
}
