/*
 * Turns a track row into a click handler that passes the track list and the song's index in it; a
 * song missing from the list gives -1, which is raised to 0.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal class SongClickAction(
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        val clickedSong = (row as SearchResult.Track).song
        onSongClick(tracks, tracks.indexOf(clickedSong).coerceAtLeast(0))
    }
}
