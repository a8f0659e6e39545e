package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetch the raw content of the user's library from InnerTube:
 *  - Liked songs and added songs are loaded concurrently.
 *  - Every entry of [YtMusicRepository.LIBRARY_FEEDS] becomes a shelf; shelves
 *    that come back empty are dropped.
 *
 * Each shelf request is wrapped in [runCatching] so a failing feed yields an
 * empty (and therefore hidden) shelf instead of killing the whole library view.
 * Liked song ids seed [LikeState], and liked songs are left out of the added list.
 */
suspend fun YtMusicRepository.libraryFetch(): LibraryPage = coroutineScope {
    val liked = async { libraryLikedSongs() }
    val added = async { libraryAddedSongs() }
    // Shelves are launched before any await, so they overlap both song loads.
    val extras = YtMusicRepository.LIBRARY_FEEDS.map { (title, id) ->
        async { HomeShelf(title, runCatching { YtMusicRepository.libraryItemsPaged(id) }.getOrDefault(emptyList())) }
    }.awaitAll().filter { it.items.isNotEmpty() }

    val likedPage = liked.await()
    // A null liked page counts as no liked songs, so added songs pass unfiltered and the
    // continuation is null.
    val likedSongs = likedPage?.songs ?: emptyList()
    // A hash set keeps the membership check on each added song constant-time.
    val likedIds = likedSongs.mapTo(HashSet(), Song::videoId)
    LikeState.seedLiked(likedIds)

    LibraryPage(
        likedSongs,
        added.await().filterNot { it.videoId in likedIds },
        extras,
        likedPage?.continuation,
    )
}
