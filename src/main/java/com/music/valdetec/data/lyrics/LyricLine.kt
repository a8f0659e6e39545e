package com.music.valdetec.data.lyrics

/**
 * One line of lyrics, shown from [timeMs] to [endMs]; [isWordSynced] when its [words] carry their own times.
 * [backing] is the backing vocal sung over it, a line of its own.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val endMs: Long = timeMs,
    val isWordSynced: Boolean = false,
    val words: List<LyricWord> = emptyList(),
    val backing: LyricLine? = null,
)

/** One sung word (or syllable) of a word-synced line, with its trailing space if any. */
data class LyricWord(val text: String, val startMs: Long, val endMs: Long)
