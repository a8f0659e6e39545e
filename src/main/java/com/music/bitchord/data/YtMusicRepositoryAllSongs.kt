package com.music.bitchord.data

import com.music.bitchord.data.model.Song

/**
 * Every track under an "All songs" link. Fails with an error when the page
 * returns no tracks.
 */
suspend fun YtMusicRepository.allSongs(browseId: String): List<Song> =
    YtMusicRepository.songsPaged(browseId).ifEmpty { error("No tracks here") }
