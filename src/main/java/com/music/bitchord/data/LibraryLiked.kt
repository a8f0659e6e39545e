package com.music.bitchord.data

import kotlinx.coroutines.CoroutineScope

/**
 * The user's liked songs for the library surface, from the VLLM browse.
 * A failure resolves to null.
 */
suspend fun CoroutineScope.libraryLikedSongs(): YtMusicRepository.SongPage? =
    YtMusicRepository.browseSongs("VLLM").getOrNull()
