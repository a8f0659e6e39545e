package com.music.valdetec.ui.player

import com.music.valdetec.data.lyrics.LyricLine

/**
 * Click handler that seeks playback to this lyric line's start time.
 */
private class SeekToLineAction(
    private val onSeekToLine: (Long) -> Unit,
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() = onSeekToLine(line.timeMs)
}
