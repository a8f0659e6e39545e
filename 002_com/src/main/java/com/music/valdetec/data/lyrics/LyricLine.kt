package com.music.valdetec.data.lyrics

/** One line of lyrics, shown from [timeMs] to [endMs]; [isWordSynced] when its words carry their own times. */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val endMs: Long = timeMs,
    val isWordSynced: Boolean = false,
)
