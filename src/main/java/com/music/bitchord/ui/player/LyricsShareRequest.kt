/*
 * Bundles the song, optional artwork URL and the lines for the share card.
 */
package com.music.bitchord.ui.player

import com.music.bitchord.data.model.Song

data class LyricsShareRequest(
    val song: Song,
    val artworkUrl: String?,
    val lines: List<LyricsShareLine>,
)
