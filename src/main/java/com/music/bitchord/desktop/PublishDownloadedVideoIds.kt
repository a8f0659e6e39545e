package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

/**
 * Publishes the video ids of the download entries as the UI's `downloaded` set.
 */
fun publishDownloadedVideoIds(downloads: MutableState<List<Song>>) {
  // The whole set is replaced on each call, and duplicate video ids collapse into one entry.
  DesktopAppUiHost.downloaded.value =
    downloads.value.mapTo(HashSet()) { it.videoId }
}
