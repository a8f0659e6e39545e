package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

/**
 * downloadInProgress is a plain Set fixed at construction, so a replacement set is never seen
 * here.
 */
private class DownloadSong(
    private val downloadInProgress: Set<String>,
    private val downloads: MutableState<List<Song>>
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        downloadSong(downloadInProgress, downloads, song) }
}
