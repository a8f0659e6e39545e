/*
 * Saves or unsaves a playlist by passing the flag to Innertube's playlist rating call.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

internal suspend fun YtMusicRepository.setSaved(playlistId: String, saved: Boolean) {
    Innertube.ratePlaylist(playlistId, saved)
}
