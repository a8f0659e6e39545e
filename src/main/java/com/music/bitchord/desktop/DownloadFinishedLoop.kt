/*
 * Suspends for as long as the download queue's finished flow emits, handing each song to
 * DownloadFinishedCollector.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

internal suspend fun downloadFinishedLoop(
    persistence: DesktopPersistence,
    downloads: MutableState<List<Song>>,
) {
    DesktopDownloadQueue.finished.collect(DownloadFinishedCollector(persistence, downloads))
}
