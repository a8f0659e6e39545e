package com.music.bitchord.data

import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope

/**
 * Songs for the library's "added" list, paged from the FEmusic_liked_videos browse.
 * A failure degrades to an empty list.
 */
suspend fun CoroutineScope.libraryAddedSongs(): List<Song> =
    runCatching { YtMusicRepository.songsPaged("FEmusic_liked_videos") }.getOrDefault(emptyList())
