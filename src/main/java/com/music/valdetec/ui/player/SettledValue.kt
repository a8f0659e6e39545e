package com.music.valdetec.ui.player

/**
 * Passes the settled flag through unchanged.
 */
internal fun settledValue(settled: Boolean): Boolean = settled
