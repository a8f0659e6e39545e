/*
 * Restarts the watcher, then suspends collecting its changes, and each change triggers a rescan
 * into localSongs.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

internal suspend fun localSongsWatch(localSongs: MutableState<List<Song>>) {
    DesktopLocalMusicWatcher.restart()
    DesktopLocalMusicWatcher.changes.collect(LocalSongsChangeCollector(localSongs))
}
