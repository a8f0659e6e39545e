package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/**
 * Private top-level functions are file-scoped, so this file needs its own copy.
 */
private fun Song.stableKey(): Any = videoId
