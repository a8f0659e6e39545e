/*
 * Keys a song by its videoId alone, so equal videoIds give equal keys.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

internal fun Song.stableKey(): Any = videoId
