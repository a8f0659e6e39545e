package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** "Remove from this playlist" for the given entries. */
internal suspend fun YtMusicRepository.removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) {
    // Nothing is caught here, so a failed removal throws to the caller.
    Innertube.removeFromPlaylist(playlistId, entries)
}
