package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/**
 * Delete a playlist from the user's YouTube Music library.
 *
 * @param playlistId The playlist's innertube id.
 */
suspend fun YtMusicRepository.deletePlaylist(playlistId: String) {
    // Nothing is caught here, so any failure reaches the caller.
    Innertube.deletePlaylist(playlistId)
}
