/*
 * Tap handler for one lyric line: in picking mode it toggles that line's index, otherwise it seeks
 * playback to the line's start time.
 */
package com.music.valdetec.ui.player

import com.music.valdetec.data.lyrics.LyricLine

internal class LyricTapAction(
    private val picking: Boolean,
    private val onTogglePick: (Int) -> Unit,
    private val index: Int,
    private val onSeekToLine: (Long) -> Unit,
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() {
        if (picking) onTogglePick(index) else onSeekToLine(line.timeMs)
    }
}
