/*
 * Builds a quick-picks song list by trying sources in order and returning the first that yields
 * songs: a home shelf whose title suggests picks or mixes, the later home shelves minus
 * recent/history ones, every home shelf, then new releases. Songs without a video id or listed in
 * excludeSongIds are dropped.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song

internal suspend fun YtMusicRepository.quickPicks(excludeSongIds: Set<String>): List<Song> {
    // Any exception from the fetch becomes null, so a failed home request yields no shelves and
    // falls through to the new-releases stage.
    val home = runCatching { Innertube.browse("FEmusic_home") }.getOrNull()
    val shelves = if (home != null) InnertubeParser.parseHome(home) else emptyList()

    fun songsOf(items: List<ShelfItem>?, excluded: Set<String>): List<Song> =
        items.orEmpty().mapNotNull { item ->
            val vid = item.videoId ?: return@mapNotNull null
            if (vid in excluded) return@mapNotNull null
            Song(vid, item.title, InnertubeParser.artistFromSubtitle(item.subtitle), item.thumbnailUrl)
        }

    // Prefer an explicit "quick picks"-style shelf.
    val quickPicksShelf: HomeShelf? = shelves.firstOrNull {
        // Case-insensitive substring checks; only the first matching shelf is used.
        it.title.contains("quick", true) || it.title.contains("pick", true) ||
                it.title.contains("mix", true) || it.title.contains("recommend", true)
    }
    val quickPicksSongs = songsOf(quickPicksShelf?.items, excludeSongIds)
    if (quickPicksSongs.isNotEmpty()) return quickPicksSongs

    // With more than one shelf, skip the first one and exclude recent/history shelves.
    val candidateShelves = if (shelves.size > 1) {
        shelves.drop(1).filterNot {
            it.title.contains("recent", true) || it.title.contains("history", true) ||
                    it.title.contains("listen again", true)
        }
    } else {
        shelves
    }
    val homeShelfSongs = candidateShelves
        .flatMap { songsOf(it.items, excludeSongIds) }
        .distinctBy { it.videoId }
    if (homeShelfSongs.isNotEmpty()) return homeShelfSongs

    // Unlike the previous stage, this includes the first shelf and recent/history shelves.
    val allHomeTracks = shelves.flatMap { songsOf(it.items, emptySet()) }.distinctBy { it.videoId }
    val uniqueAllHome = allHomeTracks.filter { it.videoId !in excludeSongIds }
    if (uniqueAllHome.isNotEmpty()) return uniqueAllHome

    val exploreShelves = runCatching { shelvesOf("FEmusic_new_releases") }.getOrElse { emptyList() }
    val exploreTracks = exploreShelves.flatMap { songsOf(it.items, excludeSongIds) }.distinctBy { it.videoId }
    if (exploreTracks.isNotEmpty()) return exploreTracks

    // Reached only when no stage found unexcluded songs, so this returns home tracks even if all
    // are excluded, else an empty list.
    return allHomeTracks.ifEmpty { exploreTracks }
}
