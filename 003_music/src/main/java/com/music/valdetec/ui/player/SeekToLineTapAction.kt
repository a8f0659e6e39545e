package com.music.valdetec.ui.player

import com.music.valdetec.data.lyrics.LyricLine

/**
 * Tap handler that seeks playback to this line's start time in milliseconds.
 */
private class SeekToLineTapAction(
    private val onSeekToLine: (Long) -> Unit,
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() = onSeekToLine(line.timeMs)
}
