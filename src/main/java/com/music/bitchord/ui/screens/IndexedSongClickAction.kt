/*
 * Binds a track list and a fixed index into a no-argument click handler that forwards both
 * unchanged.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class IndexedSongClickAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSongClick(tracks, index)
    }
}
