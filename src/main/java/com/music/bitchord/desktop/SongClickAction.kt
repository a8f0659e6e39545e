/*
 * Binds a song to its click callback as a no-argument function.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

internal class SongClickAction(
    private val onSongClick: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = onSongClick(song)
}
