package com.music.bitchord.desktop

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.callSafely
import com.music.bitchord.data.fetchArtistPage
import com.music.bitchord.data.fetchBrowseSongs
import com.music.bitchord.data.history
import com.music.bitchord.data.home
import com.music.bitchord.data.libraryFetch
import com.music.bitchord.data.homeSupplement
import com.music.bitchord.data.moodAndGenresFetch
import com.music.bitchord.data.moodGenreArtworkSelector
import com.music.bitchord.data.moodGenreShelvesFetch
import com.music.bitchord.data.moreHome
import com.music.bitchord.data.moreSongs
import com.music.bitchord.data.searchContinuation
import com.music.bitchord.data.searchPage
import com.music.bitchord.data.searchSuggestions
import com.music.bitchord.data.searchTypeahead
import com.music.bitchord.data.userPlaylists
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.HomeFeed
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope

/** What the pages ask YouTube Music for; every call answers a Result, failures included. */
object DesktopSearchClient {
    /** The continuation of the last committed search and the filter it was made with. */
    private var searchNext: Pair<String, SearchFilter>? = null
    private var searchGeneration = 0

    suspend fun home(): Result<HomeFeed> = call("home") { YtMusicRepository.home() }
    suspend fun moreHome(token: String): Result<HomeFeed> = call("moreHome") { YtMusicRepository.moreHome(token) }
    suspend fun homeSupplement(browseId: String): Result<List<HomeShelf>> = call("homeSupplement $browseId") { YtMusicRepository.homeSupplement(browseId) }
    suspend fun explore(): Result<List<MoodGenreSection>> = call("explore") { YtMusicRepository.moodAndGenresFetch() }
    suspend fun moodGenreShelves(browseId: String, params: String): Result<List<HomeShelf>> =
        call("moodGenreShelves $params") { YtMusicRepository.moodGenreShelvesFetch(browseId, params) }

    /** A card's artwork: the first artwork of the category's shelves. */
    suspend fun moodGenreArtwork(browseId: String, params: String): Result<String?> =
        moodGenreShelves(browseId, params).map { shelves -> shelves.flatMap { it.items }.firstNotNullOfOrNull(moodGenreArtworkSelector) }

    suspend fun artistPage(browseId: String): Result<ArtistPage> = call("artistPage $browseId") { YtMusicRepository.fetchArtistPage(browseId) }

    /** The album or playlist of [item] with its first page of songs. */
    suspend fun browse(browseId: String, item: BrowseItem): Result<DesktopCollection> = call("browse $browseId") {
        val page = YtMusicRepository.fetchBrowseSongs(browseId)
        DesktopCollection(
            browseId, item.title, item.subtitle, item.thumbnailUrl ?: page.songs.firstOrNull()?.thumbnailUrl, item.type,
            // Liked music reads as the account's own but takes no edits.
            page.songs, page.continuation, loading = false, owned = page.owned && browseId != "VLLM",
        )
    }

    suspend fun library(): Result<LibraryPage> = call("library") { YtMusicRepository.libraryFetch() }

    /** Walks the liked songs from [continuation] to the end, handing each page's ids to [onPage]; a failed page ends it. */
    suspend fun syncLikedIds(continuation: String, onPage: (Collection<String>) -> Unit) {
        var token: String? = continuation
        while (token != null) {
            val page = moreSongs(token).getOrNull() ?: return
            onPage(page.songs.map { it.videoId })
            token = page.continuation
        }
    }

    suspend fun userPlaylists(): Result<List<DesktopPlaylist>> =
        call("userPlaylists") { YtMusicRepository.userPlaylists().map { DesktopPlaylist(it.playlistId, it.title, it.thumbnailUrl) } }

    /** Where calls run that no page waits for, such as adding a song to a playlist. */
    val scope = CoroutineScope(SupervisorJob())

    suspend fun moreSongs(token: String): Result<YtMusicRepository.SongPage> = call("moreSongs") { YtMusicRepository.moreSongs(token) }
    suspend fun history(): Result<List<Song>> = call("history") { YtMusicRepository.history() }
    suspend fun searchSuggestions(query: String): Result<List<String>> = call("suggestions") { YtMusicRepository.searchSuggestions(query) }
    suspend fun searchTypeahead(query: String): Result<List<SearchResult>> = call("typeahead") { YtMusicRepository.searchTypeahead(query).rows }

    suspend fun search(query: String, filter: SearchFilter): Result<List<SearchResult>> {
        val generation = ++searchGeneration
        return call("search ${filter.name}") {
            val page = YtMusicRepository.searchPage(query, filter)
            // A search that a newer one overtook leaves the newer one's next page alone.
            if (generation == searchGeneration) searchNext = page.continuation?.let { it to filter }
            page.rows
        }
    }

    /** The next rows of the last search; empty when it has no more. */
    suspend fun searchMore(): Result<List<SearchResult>> = call("search more") {
        val (token, filter) = searchNext ?: return@call emptyList()
        val generation = searchGeneration
        val page = YtMusicRepository.searchContinuation(token, filter)
        if (generation == searchGeneration) searchNext = page.continuation?.let { it to filter }
        page.rows
    }

    val hasMoreResults: Boolean get() = searchNext != null

    internal suspend fun <T> call(label: String, block: suspend () -> T): Result<T> = coroutineScope { callSafely(label, block) }
}
