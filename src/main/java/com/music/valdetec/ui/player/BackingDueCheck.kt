package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableLongState
import com.music.valdetec.data.lyrics.LyricLine

internal class BackingDueCheck(
    private val clock: MutableLongState,
    private val backing: LyricLine,
) : () -> Boolean {
    /**
     * The window is half-open: with timeMs 1000 and endMs 3000, it is due for 750 ≤ now < 3000.
     */
    override fun invoke(): Boolean {
        val now = clock.longValue
        // Due from 250ms before the backing line starts until it ends.
        return now >= backing.timeMs - 250L && now < backing.endMs
    }
}
