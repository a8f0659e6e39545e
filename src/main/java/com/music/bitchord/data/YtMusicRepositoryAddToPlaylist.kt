package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube

/** Add songs to a playlist; returns the map Innertube gives back. */
suspend fun YtMusicRepository.addToPlaylist(
    playlistId: String,
    videoIds: List<String>,
): Map<String, String> = Innertube.addToPlaylist(playlistId, videoIds)
