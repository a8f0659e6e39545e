package com.music.bitchord.ui.player

/**
 * A lyrics line for the share card: its [text], an optional [subText] shown beneath it,
 * and [isGap], which marks a gap instead of a line.
 */
data class LyricsShareLine(val text: String, val subText: String?, val isGap: Boolean = false)
