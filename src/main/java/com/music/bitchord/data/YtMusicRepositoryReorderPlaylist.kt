package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.playlistMoves

/**
 * Reorder one of the user's Innertube playlists.
 *
 * [playlistMoves] computes the move ops that transform the [current] track order into
 * [target]; they are sent in batches via [Innertube.movePlaylistItems]. A failing batch
 * propagates its exception to the caller.
 */
internal suspend fun YtMusicRepository.reorderPlaylist(current: List<String>, target: List<String>, playlistId: String) {
    // Chunk so one big reorder isn't a single oversized request; batches are sent in turn.
    for (batch in playlistMoves(current, target)
        .chunked(50)) {
        // Batches go out one after another, so 120 moves become requests of 50, 50 and 20. If a
        // later batch fails, the earlier ones stay applied.
        Innertube.movePlaylistItems(playlistId, batch)
    }
}
