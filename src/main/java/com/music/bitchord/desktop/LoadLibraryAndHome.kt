package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans the local library off the UI thread, drops recorded downloads whose files are gone, then
 * loads the home feed.
 */
@Suppress("LongParameterList")
suspend fun loadLibraryAndHome(
  persistence: DesktopPersistence,
  localSongs: MutableState<List<Song>>,
  downloads: MutableState<List<Song>>,
  youtubeSourceEnabled: Boolean,
  homeSeenTitles: HashSet<String>,
  scope: CoroutineScope,
  homeState: MutableState<UiState<List<HomeShelf>>>,
  homeGeneration: MutableState<Int>,
  homeIdentity: MutableState<String?>,
  homeContinuation: MutableState<String?>,
  homeLoadingMore: MutableState<Boolean>,
  homeRecentsLoading: MutableState<Boolean>,
  wiwyOwner: String,
) {
  DesktopAnalysisRuntime.ensureStarted()
  DesktopHorizontalScroll.install()

  // The scan runs on the IO dispatcher; only the assignment of its result happens back on the
  // caller's context.
  localSongs.value = withContext(Dispatchers.IO) { DesktopLocalMusic.scan() }
  // Verify downloads against disk so a deleted file does not stay in the list.
  val onDisk = withContext(Dispatchers.IO) { DesktopDownloadManager.verified(downloads.value) }
  // Only a change in count triggers the replace and save. For example, 5 recorded and 3 verified
  // logs "2 recorded file(s) are gone".
  if (onDisk.size != downloads.value.size) {
    DesktopTrackLog.log("downloads: ${downloads.value.size - onDisk.size} recorded file(s) are gone; forgetting them")
    downloads.value = onDisk
    persistence.saveDownloads(onDisk)
  }

  // Home loads only after the scan and the download check have finished.
  loadHome(youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration, homeIdentity, homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner)
}
