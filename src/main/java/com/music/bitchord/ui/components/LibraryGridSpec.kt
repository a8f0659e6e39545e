package com.music.bitchord.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Private constructor means instances are only built inside this class.
 */
data class LibraryGridSpec private constructor(
    /** Columns used by the grid. */
    val columns: Int,
    /** Per-card width. */
    val cardWidth: Dp,
) {
    companion object {
        private val minCard = 160.dp
        private val gap = 16.dp

        /** The grid for [width]: as many cards of at least 160 dp as fit, 16 dp apart, widened to fill it. */
        fun forWidth(width: Dp): LibraryGridSpec {
            val columns = ((width + gap) / (minCard + gap)).toInt().coerceAtLeast(1)
            return LibraryGridSpec(columns, (width - gap * (columns - 1)) / columns)
        }
    }
}
