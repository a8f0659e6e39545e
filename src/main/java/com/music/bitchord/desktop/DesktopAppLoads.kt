/*
 * Loads the home feed, Explore, album and playlist pages, search results and artist subscriptions
 * into Compose state holders the caller owns, running network work on the scope it passes in. Most
 * loaders follow one pattern: set a busy flag or capture a generation, query or id synchronously,
 * launch, then check on completion that it still matches before writing, so late results of an
 * older request are dropped. Every home shelf goes through publishHomeShelves, which uses the
 * shared seen-title set to keep titles unique across the feed, supplements, quick picks, artist
 * shelves and recents.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.homeRecentlyPlayed
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.SubscriptionState
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.quickPicks
import com.music.bitchord.data.setSubscribed
import com.music.valdetec.desktop.DesktopDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The pages whose shelves are added to the home feed after its first slice. */
private val HOME_SUPPLEMENTS = listOf("FEmusic_new_releases")

/**
 * Loads home anew: the feed, then the supplement shelves, quick picks and a "because you like" shelf per
 * favourite artist; recently played apart, while [homeRecentsLoading]. Results of an older load are dropped.
 */
internal fun loadHome(
    youtubeSourceEnabled: Boolean,
    homeSeenTitles: HashSet<String>,
    scope: CoroutineScope,
    homeState: MutableState<UiState<List<HomeShelf>>>,
    homeGeneration: MutableState<Int>,
    homeIdentity: MutableState<String?>,
    homeContinuation: MutableState<String?>,
    homeLoadingMore: MutableState<Boolean>,
    homeRecentsLoading: MutableState<Boolean>,
    wiwyOwner: String,
) {
    // Each call bumps the counter, so coroutines of an earlier call compare against a newer value
    // and stop publishing: two quick calls capture 1 and 2, and the first's late results fail the
    // check against 2.
    val generation = ++homeGeneration.value
    homeIdentity.value = "${DesktopYouTubeAuth.isSignedIn()}/${DesktopAccounts.activeAccountId()}"
    homeContinuation.value = null
    homeLoadingMore.value = false
    // Cleared so titles shown by the previous load don't block same-titled shelves now.
    homeSeenTitles.clear()
    // With the source off, home is an empty success: nothing is launched and the recents flag is
    // left as it was.
    if (!youtubeSourceEnabled) {
        homeState.value = UiState.Success(emptyList())
        return
    }
    homeState.value = UiState.Loading
    scope.launch {
        // The feed and then each supplement page run one after another in this coroutine, ahead of
        // quick picks and artist shelves.
        HomeFeedLoader(generation, homeGeneration, homeContinuation, homeSeenTitles, homeState)()
        HOME_SUPPLEMENTS.forEach { HomeSupplementLoader(it, generation, homeGeneration, homeSeenTitles, homeState)() }
        // Video ids already on home, so quick picks can leave them out; an empty set if home isn't
        // a success yet.
        val shown = (homeState.value as? UiState.Success)?.data.orEmpty().flatMap { it.items }.mapNotNull { it.videoId }.toSet()
        // A failed or empty answer adds no shelf; at most 20 picks are kept.
        runCatching { YtMusicRepository.quickPicks(shown) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { picks ->
            val shelf = HomeShelf("Selección rápida", picks.take(20).map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId) })
            if (generation == homeGeneration.value) publishHomeShelves(homeSeenTitles, homeState, listOf(shelf))
        }
        // One shelf per favourite artist, fetched in turn; empty shelves and stale generations are
        // skipped.
        WiwyAccount.artists.value.forEach { artist ->
            val shelf = ArtistShelfFetch(artist)()
            if (generation == homeGeneration.value && shelf.items.isNotEmpty()) publishHomeShelves(homeSeenTitles, homeState, listOf(shelf))
        }
    }
    // Recents load in a second coroutine alongside the first, so their shelf may land before or
    // after the others.
    homeRecentsLoading.value = true
    scope.launch {
        val recents = runCatching { YtMusicRepository.homeRecentlyPlayed() }.getOrNull()
        // A stale load leaves the flag alone, since the newer load set it and will clear it.
        if (generation != homeGeneration.value) return@launch
        // A failed fetch adds nothing, but the flag is still cleared.
        if (recents != null) publishHomeShelves(homeSeenTitles, homeState, listOf(recents))
        homeRecentsLoading.value = false
    }
}

/** Adds the shelves with items whose titles home does not show yet. */
internal fun publishHomeShelves(
    seenTitles: HashSet<String>,
    stateHolder: MutableState<UiState<List<HomeShelf>>>,
    incoming: List<HomeShelf>,
) {
    // The empty check runs first so an empty shelf doesn't claim its title; add returns false for
    // a title already seen, e.g. incoming [A(empty), B, B2] with B2 titled like B keeps only B.
    val fresh = incoming.filter { it.items.isNotEmpty() && seenTitles.add(it.title) }
    val shown = (stateHolder.value as? UiState.Success)?.data.orEmpty()
    // A Loading or Error state becomes a success even with nothing fresh; an unchanged success
    // isn't reassigned.
    if (fresh.isNotEmpty() || stateHolder.value !is UiState.Success) stateHolder.value = UiState.Success(shown + fresh)
}

/** The next slice of the home feed, while one is left and none is loading. */
internal fun loadMoreHome(
    scope: CoroutineScope,
    homeContinuation: MutableState<String?>,
    homeLoadingMore: MutableState<Boolean>,
    homeState: MutableState<UiState<List<HomeShelf>>>,
    homeGeneration: MutableState<Int>,
    homeSeenTitles: HashSet<String>,
) {
    // A null continuation means the feed has no further slice.
    val token = homeContinuation.value ?: return
    if (homeLoadingMore.value) return
    homeLoadingMore.value = true
    // Captured so a slice arriving after home reloaded neither adds shelves nor overwrites the new
    // load's continuation.
    val generation = homeGeneration.value
    scope.launch {
        DesktopSearchClient.moreHome(token).onSuccess { feed ->
            if (generation != homeGeneration.value) return@onSuccess
            homeContinuation.value = feed.continuation
            publishHomeShelves(homeSeenTitles, homeState, feed.shelves)
        }
        // Cleared after success, failure or a stale result alike.
        homeLoadingMore.value = false
    }
}

/**
 * Runs in the caller's coroutine; with the source off Explore is empty, and a failure without a
 * message shows a fixed text.
 */
internal suspend fun valdeTecDesktopAppLoadExplore(
    youtubeSourceEnabled: Boolean,
    exploreState: MutableState<UiState<List<MoodGenreSection>>>,
) {
    if (!youtubeSourceEnabled) {
        exploreState.value = UiState.Success(emptyList())
        return
    }
    DesktopSearchClient.explore()
        .onSuccess { exploreState.value = UiState.Success(it) }
        .onFailure { exploreState.value = UiState.Error(it.message ?: "Could not load Explore") }
}

/** The next page of the open album or playlist. */
internal fun loadMoreCollectionSongs(
    scope: CoroutineScope,
    openedCollection: MutableState<DesktopCollection?>,
    collectionLoadingMore: MutableState<Boolean>,
) {
    val collection = openedCollection.value ?: return
    // No continuation means the last page is already shown.
    val token = collection.continuation ?: return
    // The flag keeps a second page request from starting while one is under way.
    if (collectionLoadingMore.value) return
    collectionLoadingMore.value = true
    scope.launch {
        DesktopSearchClient.moreSongs(token).onSuccess { page ->
            val current = openedCollection.value
            // Compared by browseId so a page of a collection closed meanwhile isn't appended to
            // whichever is open now.
            if (current?.browseId == collection.browseId) openedCollection.value = current.copy(songs = current.songs + page.songs, continuation = page.continuation)
        }
        collectionLoadingMore.value = false
    }
}

/** The search box's text changed: suggestions follow it; clearing it leaves the results for the recent searches. */
internal fun editQuery(
    query: MutableState<String>,
    searchTyping: MutableState<Boolean>,
    searchCommitted: MutableState<Boolean>,
    searchRows: MutableState<List<SearchResult>>,
    searchError: MutableState<String?>,
    text: String,
) {
    query.value = text
    searchTyping.value = text.isNotBlank()
    searchError.value = null
    // Blank text drops the committed search and its rows.
    if (text.isBlank()) {
        searchCommitted.value = false
        searchRows.value = emptyList()
    }
}

/** Searches the box's text with the chosen filter; it joins the recent searches. */
internal fun valdeTecDesktopAppSearch(
    overlays: DesktopOverlays,
    scope: CoroutineScope,
    query: MutableState<String>,
    searchLoading: MutableState<Boolean>,
    destination: MutableState<DesktopDestination>,
    searchTyping: MutableState<Boolean>,
    searchSuggestions: MutableState<List<String>>,
    searchTypeahead: MutableState<List<SearchResult>>,
    searchCommitted: MutableState<Boolean>,
    searchScrollReset: MutableState<Int>,
    searchError: MutableState<String?>,
    searchFilter: MutableState<SearchFilter>,
    searchRows: MutableState<List<SearchResult>>,
) {
    // Trimmed text is what gets searched, stored in history and later compared against.
    val text = query.value.trim()
    if (text.isEmpty()) return
    overlays.closeAll()
    destination.value = DesktopDestination.SEARCH
    searchTyping.value = false
    searchSuggestions.value = emptyList()
    searchTypeahead.value = emptyList()
    searchCommitted.value = true
    searchLoading.value = true
    searchError.value = null
    // Incremented rather than set so every search changes the value, even a repeat of the same
    // text.
    searchScrollReset.value++
    DesktopSearchHistory.add(text)
    // The filter is captured with the text; a result is applied only if both still match when it
    // arrives, so typing or a filter switch meanwhile discards it.
    val filter = searchFilter.value
    scope.launch {
        DesktopSearchClient.search(text, filter)
            .onSuccess { if (query.value.trim() == text && searchFilter.value == filter) searchRows.value = it }
            .onFailure { searchError.value = it.message ?: "No se pudo buscar" }
        // Loading ends whether the search succeeded or failed.
        searchLoading.value = false
    }
}

/** Searches [text]: a suggestion or a recent search that was picked. */
internal fun valdeTecDesktopAppRunSearch(
    query: MutableState<String>,
    searchTyping: MutableState<Boolean>,
    searchSuggestions: MutableState<List<String>>,
    searchTypeahead: MutableState<List<SearchResult>>,
    overlays: DesktopOverlays,
    scope: CoroutineScope,
    searchLoading: MutableState<Boolean>,
    destination: MutableState<DesktopDestination>,
    searchCommitted: MutableState<Boolean>,
    searchScrollReset: MutableState<Int>,
    searchError: MutableState<String?>,
    searchFilter: MutableState<SearchFilter>,
    searchRows: MutableState<List<SearchResult>>,
    text: String,
) {
    // The query is set first because the search reads its text from it.
    query.value = text
    valdeTecDesktopAppSearch(
        overlays, scope, query, searchLoading, destination, searchTyping, searchSuggestions, searchTypeahead,
        searchCommitted, searchScrollReset, searchError, searchFilter, searchRows,
    )
}

/** The next rows of the committed search, while it has more. */
internal fun loadMoreSearch(scope: CoroutineScope, searchRows: MutableState<List<SearchResult>>, searchLoadingMore: MutableState<Boolean>) {
    // Skipped while a page loads or when the client reports no more results.
    if (searchLoadingMore.value || !DesktopSearchClient.hasMoreResults) return
    searchLoadingMore.value = true
    scope.launch {
        // New rows are appended to whatever rows are shown.
        DesktopSearchClient.searchMore().onSuccess { searchRows.value = searchRows.value + it }
        searchLoadingMore.value = false
    }
}

/** Subscribes to the open artist or leaves it, as [subscription] asks, then shows the new state on its page. */
internal fun toggleSubscription(scope: CoroutineScope, openedArtist: MutableState<DesktopArtistTarget?>, artistState: MutableState<UiState<ArtistPage>>, subscription: SubscriptionState) {
    // The artist is captured so the result only updates the page if that artist is still open.
    val artist = openedArtist.value ?: return
    scope.launch {
        // The page changes only on success and only if it was loaded; a failure leaves it as it
        // was.
        runCatching { YtMusicRepository.setSubscribed(subscription.channelId, subscription.subscribed) }.onSuccess {
            val page = (artistState.value as? UiState.Success)?.data
            if (page != null && openedArtist.value == artist) artistState.value = UiState.Success(page.copy(subscription = subscription))
        }
    }
}
