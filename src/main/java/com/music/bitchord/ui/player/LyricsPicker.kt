package com.music.bitchord.ui.player

/** Line-picking state of the lyrics view and its actions. */
class LyricsPicker(
    val picking: Boolean,
    val picks: Set<Int>,
    val overBudget: Boolean,
    val pick: (Int) -> Unit,
    val toggle: (Int) -> Unit,
    val cancel: () -> Unit,
    val share: () -> Unit,
)
