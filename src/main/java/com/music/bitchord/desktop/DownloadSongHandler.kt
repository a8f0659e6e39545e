/*
 * Wraps downloadSong as a (Song) -> Unit function value, binding the shared in-progress set and
 * downloads state to every call.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song

internal class DownloadSongHandler(
    private val downloadInProgress: MutableSet<String>,
    private val downloads: MutableState<List<Song>>,
) : (Song) -> Unit {
    override fun invoke(song: Song) =
        downloadSong(downloadInProgress = downloadInProgress, downloads = downloads, song = song)
}
