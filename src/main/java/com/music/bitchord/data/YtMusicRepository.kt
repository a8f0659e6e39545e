package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** YouTube Music through InnerTube; the functions of this package's files are its members. */
object YtMusicRepository {
    data class SongPage(val songs: List<Song>, val continuation: String?, val owned: Boolean = false)
    data class SearchPage(val rows: List<SearchResult>, val continuation: String?)

    /** The library's shelves as (title, browseId). */
    val LIBRARY_FEEDS = listOf(
        "Playlists" to "FEmusic_liked_playlists",
        "Albums" to "FEmusic_liked_albums",
        "Artists" to "FEmusic_library_corpus_artists",
    )

    suspend fun findArtistPageId(name: String): Result<String?> =
        call("findArtistPageId") { com.music.bitchord.data.findArtistPageId(name) }

    suspend fun search(term: String, filter: SearchFilter): Result<List<SearchResult>> =
        call("search ${filter.name}") { searchPage(term, filter).rows }

    suspend fun artistPage(browseId: String): Result<ArtistPage> = call("artistPage $browseId") { fetchArtistPage(browseId) }

    suspend fun browseSongs(browseId: String): Result<SongPage> = call("browse $browseId") { fetchBrowseSongs(browseId) }

    private suspend fun <T> call(label: String, block: suspend () -> T): Result<T> =
        coroutineScope { callSafely(label, block) }

    fun pageOf(json: JsonObject): SongPage = InnertubeParser.parsePlaylistShelf(json) ?: SongPage(emptyList(), null)

    /** An album's tracks, with the album's own name and artwork where a row lacks them. */
    fun albumPageOf(json: JsonObject): SongPage {
        val page = pageOf(json)
        val (title, art) = InnertubeParser.parseHeader(json)
        return page.copy(songs = page.songs.map { it.copy(albumName = it.albumName ?: title, thumbnailUrl = it.thumbnailUrl ?: art) })
    }

    suspend fun fetchHistory(): List<Song> = InnertubeParser.parseSongs(Innertube.browse("FEmusic_history"))

    /** The history as a shelf; null when signed out or nothing was played. */
    suspend fun recentlyPlayed(): HomeShelf? {
        if (Innertube.cookie == null) return null
        val items = fetchHistory().map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId) }
        return if (items.isEmpty()) null else HomeShelf("Recently played", items)
    }

    suspend fun shelvesOf(browseId: String): List<HomeShelf> = InnertubeParser.parseHome(Innertube.browse(browseId))

    /** Every song of a song list, following its continuations. */
    suspend fun songsPaged(browseId: String): List<Song> {
        var page = pageOf(Innertube.browse(browseId))
        val songs = page.songs.toMutableList()
        while (true) {
            page = pageOf(Innertube.browseContinuation(page.continuation ?: break))
            songs += page.songs
        }
        return songs
    }

    /** Every card of a grid or list page, following its continuations. */
    suspend fun itemsPaged(browseId: String, params: String?): List<ShelfItem> {
        var json = Innertube.browse(browseId, params)
        val items = InnertubeParser.parseLibraryItems(json).toMutableList()
        while (true) {
            json = Innertube.browseContinuation(InnertubeParser.continuationToken(json) ?: break)
            items += InnertubeParser.parseLibraryItems(json)
        }
        return items
    }

    suspend fun libraryItemsPaged(browseId: String): List<ShelfItem> = itemsPaged(browseId, null)

    /** Rows are the same row when this key is. */
    fun identityKey(row: SearchResult): Any = when (row) {
        is SearchResult.Track -> "t" + row.song.videoId
        is SearchResult.TopTrack -> "top" + row.song.videoId
        is SearchResult.Browse -> "b" + row.item.browseId
    }
}

/** The liked ids the account reported last. */
object LikeState {
    val liked = MutableStateFlow<Set<String>>(emptySet())
    fun seedLiked(ids: Set<String>) { liked.value = ids }
}

typealias DebugLog = com.music.valdetec.data.TrackLog

/** A continuation response's content holder, then its first container (shelf or section list). */
internal val JsonObject.continuationContents: JsonObject? get() = this["continuationContents"]?.jsonObject
internal val JsonObject.firstContainer: JsonObject? get() = values.firstOrNull() as? JsonObject
