/*
 * Rescans local songs and restarts the watcher, but only once the revision is no longer zero.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun localSongsRefresh(
    localMusicRevision: MutableState<Int>,
    localSongs: MutableState<List<Song>>,
) {
    // A revision of 0 skips everything, including the watcher restart.
    if (localMusicRevision.value == 0) return
    val scanned = withContext(Dispatchers.IO) {
        DesktopLocalMusic.scan()
    }
    localSongs.value = scanned
    DesktopLocalMusicWatcher.restart()
}
