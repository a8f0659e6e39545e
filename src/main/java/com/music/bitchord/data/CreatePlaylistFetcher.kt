/*
 * Creates a playlist from a title, privacy setting and video ids, returning Innertube's String
 * result.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.PlaylistPrivacy

suspend fun YtMusicRepository.createPlaylistFetch(
    title: String,
    privacy: PlaylistPrivacy,
    videoIds: List<String>,
): String = Innertube.createPlaylist(title, privacy, videoIds = videoIds)
