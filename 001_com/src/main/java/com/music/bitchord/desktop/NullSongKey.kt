package com.music.bitchord.desktop

/**
 * Returns null for every item, so lazy lists fall back to position-based keys.
 */
private val NullSongKey: (Any?) -> Any? = { null }
