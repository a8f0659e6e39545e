package com.music.bitchord.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Private constructor means instances are only built inside this class.
 */
data class LibraryGridSpec private constructor(
    /** Columns used by the grid. */
    val columns: Int,
    /** Per-card width. */
    val cardWidth: Dp,
)
