/*
 * Pairs a song with its desktop download state and a sequence number.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

data class DesktopDownloadItem(
    val song: Song,
    val state: DesktopDownloadState,
    val sequence: Long,
)
