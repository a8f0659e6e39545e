package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Rename one of your Innertube playlists. */
internal suspend fun YtMusicRepository.renamePlaylist(playlistId: String, title: String) {
    // The title is sent as given, and request failures propagate to the caller.
    Innertube.renamePlaylist(playlistId, title)
}
