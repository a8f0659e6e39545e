/*
 * Records each finished download in Compose state and persists the list after every change.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadFinishedCollector(
    private val persistence: DesktopPersistence,
    private val downloads: MutableState<List<Song>>,
) : FlowCollector<Song> {
    override suspend fun emit(value: Song) {
        // Puts the song first, removes any earlier entry with its videoId, then keeps 200, so the
        // oldest falls off.
        downloads.value =
            (listOf(value) + downloads.value.filterNot { it.videoId == value.videoId }).take(200)
        persistence.saveDownloads(downloads.value)
    }
}
