package com.music.bitchord.data.model

import kotlinx.serialization.Serializable

/** A track as the player, the queue and the saved lists know it. */
@Serializable
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val albumName: String? = null,
    val durationSeconds: Int? = null,
    /** The entry's id inside a playlist; null outside playlists. */
    val setVideoId: String? = null,
    /** "LOSSLESS" when a lossless source serves the track. */
    val sourceQuality: String? = null,
    val localDateAddedSeconds: Long? = null,
    val localDateModifiedSeconds: Long? = null,
)

fun Song.durationMillis(): Long = (durationSeconds ?: 0) * 1000L

fun isSameTrackAs(a: Song?, b: Song?): Boolean = a != null && b != null && a.videoId == b.videoId

/** A card of a shelf: a song (videoId) or a page to open (browseId). */
data class ShelfItem(
    val title: String,
    val subtitle: String?,
    val thumbnailUrl: String?,
    val videoId: String?,
    val browseId: String? = null,
) {
    fun matchesCurrentlyPlaying(song: Song?): Boolean = videoId != null && videoId == song?.videoId
}

data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
    val subtitle: String? = null,
    val browseId: String? = null,
    /** The shelf's "more" page, browsed with [moreParams]. */
    val moreBrowseId: String? = null,
    val moreParams: String? = null,
)

data class HomeFeed(val shelves: List<HomeShelf>, val continuation: String?)

enum class BrowseType { ARTIST, ALBUM, PLAYLIST }

data class BrowseItem(
    val browseId: String,
    val title: String,
    val subtitle: String?,
    val thumbnailUrl: String?,
    val type: BrowseType,
)

sealed interface SearchResult {
    data class Track(val song: Song) : SearchResult
    data class TopTrack(val song: Song) : SearchResult
    data class Browse(val item: BrowseItem) : SearchResult
}

/** A search bucket and the `params` the search request sends for it. */
enum class SearchFilter(val params: String) {
    SONGS("EgWKAQIIAWoKEAkQBRAKEAMQBA=="),
    VIDEOS("EgWKAQIQAWoKEAkQChAFEAMQBA=="),
    ARTISTS("EgWKAQIgAWoKEAkQChAFEAMQBA=="),
}

/** A row of an artist page section; a paging token rides on the row that carries it. */
data class ArtistItem(
    val item: ShelfItem,
    val seeAllCtToken: String? = null,
    val continuationToken: String? = null,
) {
    val videoId: String? get() = item.videoId
}

data class ArtistSection(
    val title: String,
    val songs: List<ArtistItem>,
    val seeAllCtToken: String? = null,
    val continuationToken: String? = null,
    val moreBrowseId: String? = null,
    val moreParams: String? = null,
)

data class ArtistPage(
    val songs: List<Song>,
    val sections: List<ArtistSection>,
    val moreSongsSeeAllCtToken: String? = null,
    val moreSongsBrowseId: String? = null,
    val subscription: SubscriptionState? = null,
)

data class LibraryPage(
    val likedSongs: List<Song>,
    val librarySongs: List<Song>,
    val shelves: List<HomeShelf>,
    val likedContinuation: String? = null,
)

data class MoodGenre(val title: String, val browseId: String, val params: String, val thumbnailUrl: String? = null)

data class MoodGenreSection(val title: String, val items: List<MoodGenre>)

data class UserPlaylist(val playlistId: String, val title: String, val thumbnailUrl: String?)

data class Account(val name: String, val email: String?, val handle: String?, val photoUrl: String?)

data class AccountChannel(val name: String, val handle: String?, val photoUrl: String?, val selected: Boolean)

enum class LikeStatus { LIKE, DISLIKE, INDIFFERENT }

enum class PlaylistPrivacy { PUBLIC, UNLISTED, PRIVATE }

data class SubscriptionState(val channelId: String, val subscribed: Boolean)

/** Whether an album or playlist is saved in the library, and the id that saves it. */
data class LibraryState(val playlistId: String?, val saved: Boolean)

/** What a song's menu offers: where to go and how to toggle it in the library. */
data class SongMenu(
    val videoId: String,
    val artistBrowseId: String?,
    val albumBrowseId: String?,
    val inLibrary: Boolean,
    val libraryToken: String?,
    val likeStatus: LikeStatus,
)

data class SearchHistoryEntity(val id: String)

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

fun normalizedArtistName(name: String): String =
    java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

fun isExactArtistMatch(title: String, name: String): Boolean =
    normalizedArtistName(title).let { it.isNotEmpty() && it == normalizedArtistName(name) }

/**
 * The moves that turn [current] into [target] (both playlist entry ids): each moves an entry
 * before another, or to the end when the second is null.
 */
fun playlistMoves(current: List<String>, target: List<String>): List<Pair<String, String?>> {
    val work = current.toMutableList()
    return target.filter { it in work }.mapIndexedNotNull { i, id ->
        if (work[i] == id) return@mapIndexedNotNull null
        work.remove(id)
        work.add(i, id)
        id to work.getOrNull(i + 1)
    }
}

private val sizeSuffix = Regex("=[ws]\\d+[^/]*$")

/** The artwork url at [size] px; the url itself when its host has no sizes; null for a blank url. */
fun artworkAt(url: String, size: Int): String? = when {
    url.isBlank() -> null
    sizeSuffix.containsMatchIn(url) || "googleusercontent.com" in url || "ggpht.com" in url ->
        url.replace(sizeSuffix, "") + "=w$size-h$size"
    else -> url
}

@JvmName("artworkOf")
fun String.artworkAt(size: Int): String? = artworkAt(this, size)
