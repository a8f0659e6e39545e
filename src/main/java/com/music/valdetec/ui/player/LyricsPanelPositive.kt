package com.music.valdetec.ui.player

/** Suspend predicate that is true for positive values. */
internal val lyricsPanelPositive: suspend (Int) -> Boolean = { it > 0 }
