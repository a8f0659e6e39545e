/*
 * Packages the downloads state holder as a (List<Song>) -> Unit callback that forwards each call
 * to downloadAll.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

internal class DownloadAll(
    private val downloads: MutableState<List<Song>>
) : (List<Song>) -> Unit {
    override fun invoke(songs: List<Song>) {
        downloadAll(downloads, songs) }
}
