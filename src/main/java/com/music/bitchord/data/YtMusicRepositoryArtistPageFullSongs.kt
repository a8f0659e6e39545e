package com.music.bitchord.data

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.Song

/**
 * The artist's full track list, or null if the page has no link to it or
 * loading it fails.
 */
suspend fun YtMusicRepository.fullSongsOf(page: ArtistPage): List<Song>? =
    page.moreSongsBrowseId?.let { runCatching { YtMusicRepository.songsPaged(it) }.getOrNull() }
