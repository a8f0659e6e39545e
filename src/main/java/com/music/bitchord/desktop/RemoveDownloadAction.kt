package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** Deletes the song's download and returns the download manager's result. */
internal fun removeDownloadAction(song: Song): suspend CoroutineScope.() -> Boolean =
    { DesktopDownloadManager.delete(song) }
