/*
 * Draws the desktop window's pages: home, explore, a mood, search, an artist, an album or
 * playlist, history, the library, settings, downloads and local music. Each page takes data
 * already loaded, either as a UiState or as plain lists, plus callbacks, and passes the user's
 * actions back through those callbacks. The one piece of loading done here is the album cover's
 * canvas lookup. StateBox chooses between a spinner, an error with a retry, and the content. Long
 * lists ask for more through a snapshotFlow of the last visible row and a collector. Card rows go
 * through ShelfRow, and songMenuOf turns a song menu into a card menu.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.produceState
import com.music.bitchord.ui.player.CanvasVideoSpec
import com.music.valdetec.desktop.DesktopCanvasArtwork
import com.music.valdetec.desktop.SpotifyCanvasRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.SubscriptionState
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchHistoryEntity
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.AppUi
import com.music.bitchord.ui.components.SongRow
import com.music.bitchord.ui.components.contextClick
import com.music.bitchord.ui.components.playingAccent
import com.music.bitchord.ui.screens.BrowseRow
import com.music.bitchord.ui.screens.HeroShelfItemContent
import com.music.bitchord.ui.screens.HomeScreenLoadMoreCollector
import com.music.bitchord.ui.screens.SearchSectionItemContent
import com.music.bitchord.ui.screens.LoadMoreCollector
import com.music.bitchord.ui.screens.RecentSearchClick
import com.music.bitchord.ui.screens.RecentSearchRemove
import com.music.bitchord.ui.screens.RecentShelfItemClick
import com.music.bitchord.ui.screens.SearchSection
import com.music.bitchord.ui.screens.SearchSuggestionClick
import com.music.bitchord.ui.screens.SearchSuggestionFill
import com.music.bitchord.ui.screens.TypeaheadBrowseClick
import com.music.bitchord.ui.screens.TypeaheadTopTrackClick
import com.music.bitchord.ui.screens.TypeaheadTrackClick
import com.music.bitchord.ui.screens.shelfItemContent
import com.music.valdetec.desktop.DesktopDestination
import com.music.valdetec.desktop.DesktopLibraryView
import com.music.valdetec.desktop.DesktopEqualizerDialog
import com.music.valdetec.desktop.WiwySettingsAccount
import com.music.valdetec.desktop.WiwySettingsLogout
import com.music.valdetec.desktop.WiwySettingsUpdate
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.material.icons.rounded.Favorite
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.ui.components.LibraryGridSpec
import com.music.bitchord.ui.screens.IndexedSongClickAction
import com.music.bitchord.ui.screens.LibraryLink
import com.music.bitchord.ui.screens.LibrarySearchSwipeAction
import com.music.bitchord.ui.screens.LibrarySongLongPressAction
import com.music.bitchord.ui.screens.ShelfCard

/**
 * The inset used by most pages; in lazy lists it is passed as contentPadding, so rows scroll
 * through the inset instead of being clipped at it.
 */
private val pagePadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp)

/**
 * The page heading, with a 14 dp gap below it.
 */
@Composable
private fun PageTitle(text: String) {
    Text(text, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 14.dp))
}

/**
 * When a subtitle is given, it is drawn small above the title; the 22 dp top padding separates one
 * shelf from the previous one.
 */
@Composable
private fun ShelfTitle(text: String, subtitle: String? = null) {
    Column(Modifier.padding(top = 22.dp, bottom = 10.dp)) {
        if (subtitle != null) Text(subtitle, color = desktopSecondary, fontSize = 12.sp)
        Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A page still loading, failed (with a retry when offered) or ready. */
@Composable
private fun <T> StateBox(state: UiState<T>, onRetry: (() -> Unit)? = null, content: @Composable (T) -> Unit) {
    // Loading centers a spinner over the whole area. Error shows the message and adds the retry
    // button only when onRetry is given, so MoodPage, which passes none, shows the message alone.
    // Success hands the data to content.
    when (state) {
        UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = desktopAccent) }
        is UiState.Error -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(state.message, color = desktopSecondary)
            if (onRetry != null) TextButton(onClick = onRetry) { Text("Reintentar", color = desktopAccent) }
        }
        is UiState.Success -> content(state.data)
    }
}

/** Loads more once the last visible row is near the end of [state]'s list. */
@Composable
private fun LoadMoreOnScroll(state: LazyListState, loadingMore: Boolean, onLoadMore: () -> Unit) {
    // The effect restarts when the list state or loadingMore changes, so the collector always
    // holds the current flag. distinctUntilChanged drops repeated (last visible index, total)
    // pairs, so scrolling within the same rows doesn't ask again; an empty list yields (0, 0).
    LaunchedEffect(state, loadingMore) {
        snapshotFlow { (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to state.layoutInfo.totalItemsCount }
            .distinctUntilChanged().collect(LoadMoreCollector(loadingMore, onLoadMore))
    }
}

/** A row of cards that scrolls sideways, with the arrows of the desktop shelves. */
@Composable
internal fun ShelfRow(shelf: HomeShelf, currentSong: Song?, onItem: (ShelfItem, String?) -> Unit, onMenu: ((Song) -> Unit)? = null) {
    // One remembered state per row, shared by the chrome's arrows and the LazyRow so that the
    // arrows scroll this row.
    val rowState = rememberLazyListState()
    // Rebuilt only when the shelf or the playing song changes, so the playing card's highlight
    // follows the song. The callbacks are captured at build time and kept until one of these keys
    // changes. A click reports the shelf's title along with the item.
    val content = remember(shelf, currentSong) { shelfItemContent(shelf.items, { onItem(it, shelf.title) }, songMenuOf(onMenu), currentSong, false) }
    DesktopShelfRowChrome.Wrap(rowState) {
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) { items(shelf.items.size, itemContent = content) }
    }
}

/** A card's menu: a song card opens the song menu, other cards have none. */
private fun songMenuOf(onMenu: ((Song) -> Unit)?): ((ShelfItem) -> Unit)? = onMenu?.let { { item: ShelfItem -> if (item.videoId != null) it(toSong(item)) } }

/** The home shelves: the first as wide hero cards, recently played as cards or (LIST) small rows, the rest as cards. */
@Composable
internal fun HomePage(state: UiState<List<HomeShelf>>, listState: LazyListState, loadingMore: Boolean, currentSong: Song?, onItem: (ShelfItem, String?) -> Unit, onLoadMore: () -> Unit, onRetry: () -> Unit, onMenu: (Song) -> Unit) {
    // Collected outside StateBox, so switching between cards and rows recomposes the page even
    // while it is loading.
    val recentsView = AppUi.host.homeRecentsViewType.collectAsState().value
    StateBox(state, onRetry) { shelves ->
        val loadMore = rememberUpdatedState(onLoadMore)
        // Same trigger as LoadMoreOnScroll, but for the caller's list state and with the home
        // page's own collector.
        LaunchedEffect(listState, loadingMore) {
            snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to listState.layoutInfo.totalItemsCount }
                .distinctUntilChanged().collect(HomeScreenLoadMoreCollector(loadingMore, loadMore))
        }
        // The caller owns listState, so the scroll position survives leaving and reopening the
        // page.
        LazyColumn(state = listState, contentPadding = pagePadding) {
            item { PageTitle("Inicio") }
            // Shelf titles serve as the list keys, so they must be unique within a page, or
            // LazyColumn rejects the duplicate key.
            itemsIndexed(shelves, key = { _, shelf -> shelf.title }) { index, shelf ->
                Column {
                    ShelfTitle(shelf.title, shelf.subtitle)
                    // The first shelf is always shown as hero cards, whatever its title: a "Listen
                    // again" shelf at index 0 shows as heroes even in LIST view, because index 0
                    // is checked first.
                    when {
                        index == 0 -> HeroShelf(shelf, currentSong, onItem, onMenu)
                        // Recent songs as cards or as rows, as AppUi reads the saved choice.
                        (shelf.title == "Recently played" || shelf.title == "Listen again") && recentsView == DesktopLibraryView.LIST -> RecentShelf(shelf, onItem, onMenu)
                        else -> ShelfRow(shelf, currentSong, onItem, onMenu)
                    }
                }
            }
            // A trailing spinner, shown only while the next page is loading.
            if (loadingMore) item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = desktopAccent) } }
        }
    }
}

@Composable
private fun HeroShelf(shelf: HomeShelf, currentSong: Song?, onItem: (ShelfItem, String?) -> Unit, onMenu: (Song) -> Unit) {
    val rowState = rememberLazyListState()
    // The same rebuild rule as ShelfRow, with hero cards 300 dp wide.
    val content = remember(shelf, currentSong) { HeroShelfItemContent(shelf.items, { onItem(it, shelf.title) }, songMenuOf(onMenu), 300.dp, currentSong, false) }
    DesktopShelfRowChrome.Wrap(rowState) {
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) { items(shelf.items.size) { content(this, it) } }
    }
}

/** Recent songs four to a column, each a small row. */
@Composable
private fun RecentShelf(shelf: HomeShelf, onItem: (ShelfItem, String?) -> Unit, onMenu: (Song) -> Unit) {
    val rowState = rememberLazyListState()
    DesktopShelfRowChrome.Wrap(rowState) {
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Ten items, for example, become columns of 4, 4 and 2 rows, each column 280 dp wide.
            items(shelf.items.chunked(4)) { column ->
                Column(Modifier.width(280.dp)) {
                    // Each row's click is remembered per item; the right-click menu is attached
                    // only when onMenu is given, and songMenuOf makes it do nothing for items
                    // without a videoId.
                    column.forEach { item ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = remember(item) { RecentShelfItemClick({ onItem(it, shelf.title) }, item) })
                                .contextClick(songMenuOf(onMenu)?.let { { it(item) } }).padding(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            DesktopArtwork(item.thumbnailUrl, Modifier.size(44.dp).clip(RoundedCornerShape(4.dp)))
                            Column {
                                Text(item.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A missing subtitle shows as an empty line, so every row keeps
                                // the same height.
                                Text(item.subtitle.orEmpty(), color = desktopSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Moods and genres as tiles with their artwork. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ExplorePage(state: UiState<List<MoodGenreSection>>, onOpen: (MoodGenre) -> Unit, onRetry: () -> Unit) {
    StateBox(state, onRetry) { sections ->
        LazyColumn(contentPadding = pagePadding) {
            item { PageTitle(DesktopStrings.get("explore", "Explorar")) }
            items(sections) { section ->
                ShelfTitle(section.title)
                // Tiles are a fixed 200 by 96 dp and wrap onto new lines as the width allows.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    section.items.forEach { genre ->
                        Box(Modifier.size(200.dp, 96.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpen(genre) }) {
                            DesktopArtwork(genre.thumbnailUrl, Modifier.fillMaxSize())
                            Box(Modifier.fillMaxSize().background(Color(0x73000000)))
                            Text(genre.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.align(Alignment.BottomStart).padding(12.dp))
                        }
                    }
                }
            }
        }
    }
}

/** A mood's or genre's shelves. */
@Composable
internal fun MoodPage(genre: MoodGenre, state: UiState<List<HomeShelf>>, currentSong: Song?, onItem: (ShelfItem, String?) -> Unit, onMenu: (Song) -> Unit) {
    // No retry is passed, so an error shows only its message.
    StateBox(state) { shelves ->
        LazyColumn(contentPadding = pagePadding) {
            item { PageTitle(genre.title) }
            items(shelves, key = { it.title }) { shelf ->
                Column {
                    ShelfTitle(shelf.title)
                    ShelfRow(shelf, currentSong, onItem, onMenu)
                }
            }
        }
    }
}

/**
 * The when is exhaustive, so a new SearchFilter entry won't compile until it has a label.
 */
private val SearchFilter.label: String
    get() = when (this) {
        SearchFilter.SONGS -> "Canciones"
        SearchFilter.VIDEOS -> "Vídeos"
        SearchFilter.ARTISTS -> "Artistas"
    }

/**
 * The search box with suggestions and typeahead while typing, the results of a committed search per filter
 * (paged as they scroll), or the recent searches.
 */
@Composable
internal fun SearchPage(
    query: String,
    typing: Boolean,
    suggestions: List<String>,
    typeahead: List<SearchResult>,
    committed: Boolean,
    loading: Boolean,
    rows: List<SearchResult>,
    loadingMore: Boolean,
    error: String?,
    filter: MutableState<SearchFilter>,
    scrollReset: Int,
    history: DesktopSearchHistory,
    currentSong: Song?,
    onSearch: () -> Unit,
    onRunSearch: (String) -> Unit,
    onEdit: (String) -> Unit,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onPlaySong: (Song) -> Unit,
    onOpenItem: (ShelfItem) -> Unit,
    onLoadMore: () -> Unit,
    onMenu: (Song) -> Unit,
) {
    // A browse result becomes a ShelfItem with no videoId and its browseId, so it opens through
    // the same onOpenItem path as a card.
    val onOpenBrowse: (BrowseItem) -> Unit = { onOpenItem(ShelfItem(it.title, it.subtitle, it.thumbnailUrl, null, it.browseId)) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once, when the page enters the composition, and not on
    // every recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(Modifier.fillMaxSize().padding(pagePadding)) {
        PageTitle(DesktopStrings.get("search", "Buscar"))
        OutlinedTextField(
            query, onEdit, singleLine = true,
            placeholder = { Text("Canciones, artistas, álbumes…") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent {
                // Returns true for both the key-down and the key-up of either Enter key, so the
                // field never receives Enter; onSearch runs only on key-down, so one press
                // searches once.
                val enter = it.key == Key.Enter || it.key == Key.NumPadEnter
                if (enter && it.type == KeyEventType.KeyDown) onSearch()
                enter
            },
        )
        // Picking a chip always records the filter, but it runs the search again only when a
        // search has already been committed.
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SearchFilter.entries.forEach { f ->
                FilterChip(selected = filter.value == f, onClick = { filter.value = f; if (committed) onSearch() }, label = { Text(f.label) })
            }
        }
        when {
            // The branches are checked in order. While typing, suggestions or typeahead take the
            // place of committed results. Typing with nothing to suggest falls through to the
            // committed results, or to the history when no search was committed.
            typing && (suggestions.isNotEmpty() || typeahead.isNotEmpty()) -> LazyColumn {
                items(suggestions) { term ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = SearchSuggestionClick(onRunSearch, term)).padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Search, contentDescription = null, tint = desktopSecondary)
                        Text(term, color = Color.White, modifier = Modifier.weight(1f).padding(horizontal = 14.dp))
                        IconButton(onClick = SearchSuggestionFill(onEdit, term)) { Icon(Icons.Rounded.NorthWest, contentDescription = "Completar", tint = desktopSecondary) }
                    }
                }
                // Tracks and top tracks each play the one song through onPlaySong; browse results
                // open through onOpenBrowse.
                items(typeahead) { result ->
                    when (result) {
                        is SearchResult.Track -> SongRow(result.song, TypeaheadTrackClick(onPlaySong, result), { onMenu(result.song) }, {}, false, false, playingAccent, false)
                        is SearchResult.TopTrack -> SongRow(result.song, TypeaheadTopTrackClick(onPlaySong, result), { onMenu(result.song) }, {}, false, false, playingAccent, false)
                        is SearchResult.Browse -> BrowseRow(result.item, TypeaheadBrowseClick(onOpenBrowse, result), null)
                    }
                }
            }
            // Checked in this order: loading, then error, then no rows, so an error shows even
            // when rows from an earlier search remain.
            committed -> when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = desktopAccent) }
                error != null -> Text(error, color = desktopSecondary)
                rows.isEmpty() -> Text("No hay resultados", color = desktopSecondary)
                else -> SearchResults(rows, scrollReset, loadingMore, currentSong, onPlaySongs, onOpenBrowse, onLoadMore, onMenu)
            }
            else -> LazyColumn {
                // The header and its clear-all button appear only when there is history.
                if (history.entries.isNotEmpty()) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Búsquedas recientes", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        TextButton(onClick = ClearSearchHistory(history)) { Text("Borrar todo", color = desktopAccent) }
                    }
                }
                // Keyed by the text itself, so the entries must be distinct; the list is copied
                // when this composes.
                items(history.entries.toList(), key = { it }) { text ->
                    val entity = SearchHistoryEntity(text)
                    // The click passes the entity back, and onRunSearch is called with its id.
                    Row(Modifier.fillMaxWidth().clickable(onClick = RecentSearchClick({ onRunSearch(it.id) }, entity)).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Search, contentDescription = null, tint = desktopSecondary)
                        Text(text, color = Color.White, modifier = Modifier.weight(1f).padding(horizontal = 14.dp))
                        IconButton(onClick = RecentSearchRemove(RemoveHistoryEntry(history), entity)) { Icon(Icons.Rounded.Close, contentDescription = "Quitar", tint = desktopSecondary) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchResults(rows: List<SearchResult>, scrollReset: Int, loadingMore: Boolean, currentSong: Song?, onPlaySongs: (List<Song>, Int) -> Unit, onOpenBrowse: (BrowseItem) -> Unit, onLoadMore: () -> Unit, onMenu: (Song) -> Unit) {
    // A new scrollReset value gives a fresh state at the top; the same value keeps the scroll
    // position across recompositions.
    val listState = remember(scrollReset) { LazyListState() }
    val content = remember(rows, currentSong) {
        // Only Track results make up the queue a click plays: rows [Track a, Browse b, Track c]
        // give [a, c], and top tracks and browse results are left out.
        val tracks = rows.mapNotNull { (it as? SearchResult.Track)?.song }
        SearchSectionItemContent(rows, currentSong, false, onPlaySongs, tracks, onMenu, {}, onOpenBrowse, null, SearchSection(null, rows))
    }
    LoadMoreOnScroll(listState, loadingMore, onLoadMore)
    LazyColumn(state = listState) { items(rows.size) { content(this, it) } }
}

/** An artist: the top songs four to a column, every song, then the page's shelves. */
@Composable
internal fun ArtistPage(artist: DesktopArtistTarget, state: UiState<ArtistPage>, onPlaySongs: (List<Song>, Int) -> Unit, onItem: (ShelfItem, String?) -> Unit, onSubscribe: (SubscriptionState) -> Unit, onMenu: (Song) -> Unit, onRetry: () -> Unit) {
    StateBox(state, onRetry) { page ->
        LazyColumn(contentPadding = pagePadding) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    PageTitle(artist.name)
                    // Subscribing belongs to the YouTube Music account, so it shows only when one is signed in.
                    page.subscription?.takeIf { DesktopYouTubeAuth.isSignedIn() }?.let { s ->
                        OutlinedButton(onClick = { onSubscribe(s.copy(subscribed = !s.subscribed)) }) {
                            Text(if (s.subscribed) "Suscrito" else "Suscribirse", color = desktopAccent)
                        }
                    }
                }
            }
            // The popular-songs block, with its header, appears only when the page has songs.
            if (page.songs.isNotEmpty()) item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ShelfTitle("Canciones populares")
                    Spacer(Modifier.weight(1f))
                    // The "all songs" button opens the listing as a ShelfItem with no videoId and
                    // the listing's browse id, and passes no shelf title.
                    page.moreSongsBrowseId?.let { all ->
                        TextButton(onClick = { onItem(ShelfItem("Canciones de ${artist.name}", artist.name, null, null, all), null) }) {
                            Text("Todas las canciones", color = desktopAccent)
                        }
                    }
                }
                // Indexes are attached before chunking, so each song keeps its place in
                // page.songs: six songs give columns [0..3] and [4, 5], and a click on the last
                // one starts page.songs at 5.
                val columns = remember(page) { page.songs.withIndex().toList().chunked(4) }
                val content = remember(page) { DesktopArtistItemContent(columns, 340.dp, onPlaySongs, page.songs, onMenu) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) { items(columns.size) { content(this, it) } }
            }
            // Sections without songs are dropped, and the rest are keyed by title.
            items(page.sections.filter { it.songs.isNotEmpty() }, key = { it.title }) { section ->
                Column {
                    ShelfTitle(section.title)
                    // A null current song means these shelves highlight no card.
                    ShelfRow(HomeShelf(section.title, section.songs.map { it.item }), null, onItem, onMenu)
                }
            }
        }
    }
}

/** The cover of an album or playlist; an album's animated cover plays over it once found. */
@Composable
private fun CollectionCover(collection: DesktopCollection) {
    val animated by DesktopPlayerSettings.animatedCanvas.collectAsState()
    // Starts as null, so the plain cover shows until the lookup returns. It runs again when the
    // browse id, whether there are songs, or the setting changes. Turning the setting off, or a
    // collection that isn't an album or has no songs, gives null and removes any canvas.
    val canvas by produceState<DesktopCanvasArtwork?>(null, collection.browseId, collection.songs.isNotEmpty(), animated) {
        value = if (animated && collection.type == BrowseType.ALBUM && collection.songs.isNotEmpty()) albumCanvasLookup(collection, collection.songs) else null
    }
    Box(Modifier.size(180.dp).clip(RoundedCornerShape(10.dp))) {
        DesktopArtwork(collection.thumbnailUrl, Modifier.fillMaxSize())
        // The canvas is drawn over the artwork in the same clipped 180 dp box.
        canvas?.let { DesktopPlayerHost.CanvasVideo(CanvasVideoSpec(it.url), Modifier.fillMaxSize()) }
    }
}

/**
 * An album or playlist: artwork and titles, play, the page's menu, its songs paged as they scroll. Signed in, a row
 * adds its song to a playlist; on an owned playlist it also takes it out, and the page is renamed or deleted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CollectionPage(
    collection: DesktopCollection,
    error: String?,
    loadingMore: Boolean,
    currentSong: Song?,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onLoadMore: () -> Unit,
    onOpenArtist: (String) -> Unit,
    onMenu: (Song) -> Unit,
    onAddToPlaylist: (Song) -> Unit,
    onRemove: (Song) -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDownloadAll: (List<Song>) -> Unit,
    onRetry: () -> Unit,
) {
    // An error takes over the whole page; the empty content block is never called, because
    // StateBox's Error branch doesn't use it.
    if (error != null) return StateBox(UiState.Error(error), onRetry) {}
    val listState = rememberLazyListState()
    // Called only while there is a continuation; once it becomes null the effect leaves the
    // composition and stops asking for more.
    if (collection.continuation != null) LoadMoreOnScroll(listState, loadingMore, onLoadMore)
    LazyColumn(state = listState, contentPadding = pagePadding) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Bottom) {
                CollectionCover(collection)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (collection.type == BrowseType.ALBUM) "Álbum" else "Lista", color = desktopSecondary, fontSize = 13.sp)
                    PageTitle(collection.title)
                    // For an album, the first song's artist is shown and opens that artist by
                    // name; otherwise the subtitle shows, when there is one.
                    val artist = collection.songs.firstOrNull()?.artist
                    if (collection.type == BrowseType.ALBUM && artist != null) {
                        Text(artist, color = Color.White, modifier = Modifier.clickable { onOpenArtist(artist) })
                    } else if (collection.subtitle != null) Text(collection.subtitle, color = desktopSecondary)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Plays from the first song, and is disabled while the list is empty.
                        Button(
                            onClick = { onPlaySongs(collection.songs, 0) }, enabled = collection.songs.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = desktopAccent),
                        ) { Text("Reproducir") }
                        CollectionMenu(collection, onRename, onDelete, onDownloadAll)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // While the collection loads, a spinner sits above whatever songs are already there.
        if (collection.loading) item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = desktopAccent) } }
        // The index is part of the key, so a song listed twice gets distinct keys: the same song
        // at 2 and 5 keys as "2/k" and "5/k".
        itemsIndexed(collection.songs, key = { i, song -> "$i/${song.stableKey()}" }) { index, song ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // The playing row is matched by videoId; with no current song, no row is
                    // marked.
                    SongRow(song, { onPlaySongs(collection.songs, index) }, { onMenu(song) }, {}, song.videoId == currentSong?.videoId, false, playingAccent, false)
                }
                // The add button needs a signed-in account; the remove button appears only on an
                // owned playlist.
                if (DesktopYouTubeAuth.isSignedIn()) IconButton(onClick = { onAddToPlaylist(song) }, content = DesktopAppLambdas.addToPlaylistIcon)
                if (collection.owned) IconButton(onClick = { onRemove(song) }, content = DesktopAppLambdas.removeFromPlaylistIcon)
            }
        }
        if (loadingMore) item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = desktopAccent) } }
    }
}

/** The page's overflow menu: download its songs, share its link and, on an owned playlist, rename or delete it. */
@Composable
private fun CollectionMenu(collection: DesktopCollection, onRename: () -> Unit, onDelete: () -> Unit, onDownloadAll: (List<Song>) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "Más opciones", tint = Color.White) }
        // Each item closes the menu before it acts.
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(
                text = DesktopAppLambdas.downloadAllText, leadingIcon = DesktopAppLambdas.downloadIcon,
                onClick = { open = false; onDownloadAll(collection.songs) },
            )
            DropdownMenuItem(
                text = DesktopAppLambdas.shareText, leadingIcon = DesktopAppLambdas.shareIcon,
                onClick = { open = false; shareLink(collectionLink(collection)) },
            )
            if (collection.owned) {
                DropdownMenuItem(text = DesktopAppLambdas.renameText, leadingIcon = DesktopAppLambdas.renameIcon, onClick = { open = false; onRename() })
                DropdownMenuItem(text = DesktopAppLambdas.deleteText, leadingIcon = DesktopAppLambdas.deleteIcon, onClick = { open = false; onDelete() })
            }
        }
    }
}

/** The Replay cards, then the songs played here, newest first; then, signed in to YouTube Music, the account's history there. */
@Composable
internal fun HistoryPage(history: List<Song>, remote: List<Song>, currentSong: Song?, onPlaySongs: (List<Song>, Int) -> Unit, onMenu: (Song) -> Unit, replay: @Composable () -> Unit) {
    LazyColumn(contentPadding = pagePadding) {
        item { PageTitle(DesktopDestination.HISTORY.label) }
        item { replay() }
        // The empty-history notice depends only on local history, so it can show above the
        // account's history.
        if (history.isEmpty()) item(content = DesktopAppLambdas.emptyHistory)
        // Part 0 is local history and part 1 is the account's. Only part 1 gets a header, and only
        // when it has songs. Keys start with the part, so the same song at the same index in both
        // lists stays unique: "0/3/k" and "1/3/k".
        listOf(history, remote).forEachIndexed { part, songs ->
            if (part == 1 && songs.isNotEmpty()) item { ShelfTitle("En YouTube Music") }
            itemsIndexed(songs, key = { index, song -> "$part/$index/${song.stableKey()}" }) { index, song ->
                val click = remember(songs, index) { SongClickAction({ onPlaySongs(songs, index) }, song) }
                SongRow(song, click, { onMenu(song) }, {}, song.videoId == currentSong?.videoId, false, playingAccent, false)
            }
        }
    }
}

/** The links at the top of the library: the liked songs, then the destinations of the songs kept here. */
private val libraryLinks = listOf(
    LibraryLink(ShelfItem("Canciones que te gustan", null, null, null, "VLLM"), Icons.Rounded.Favorite),
    LibraryLink(ShelfItem(DesktopDestination.DOWNLOADS.label, null, null, null, DesktopDestination.DOWNLOADS.id), Icons.Rounded.Download),
    LibraryLink(ShelfItem(DesktopDestination.LOCAL_MUSIC.label, null, null, null, DesktopDestination.LOCAL_MUSIC.id), Icons.Rounded.Folder),
)

/**
 * The YouTube Music library: signed out, the empty page; else a search of its songs, the links, the liked and added
 * songs and a card row per shelf, or one whole shelf ([showAll]) as a grid.
 */
@Composable
internal fun LibraryTabPage(
    state: UiState<LibraryPage>,
    signedIn: Boolean,
    showAll: HomeShelf?,
    currentSong: Song?,
    onShowAll: (HomeShelf) -> Unit,
    onOpen: (ShelfItem) -> Unit,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onMenu: (Song) -> Unit,
    onRetry: () -> Unit,
) {
    // Signed out, the empty library page shows and the state isn't read.
    if (!signedIn) return EmptyDestinationPage(DesktopDestination.LIBRARY)
    StateBox(state, onRetry) { library ->
        if (showAll != null) return@StateBox LibraryShelfGrid(showAll, currentSong, onOpen, onMenu)
        var query by remember { mutableStateOf("") }
        // Liked songs come first, then added songs; a song in both lists appears twice in the
        // results.
        val songs = library.likedSongs + library.librarySongs
        // The trimmed query is matched case-insensitively against the title or the artist, so "
        // abba " matches a song whose artist is "ABBA". A blank query matches nothing.
        val found = remember(query, songs) { songs.filter { query.isNotBlank() && (it.title.contains(query.trim(), true) || it.artist.contains(query.trim(), true)) } }
        @Composable
        fun rows(list: List<Song>, index: Int, song: Song) = SongRow(
            song, IndexedSongClickAction(onPlaySongs, list, index), LibrarySongLongPressAction(onMenu, song), LibrarySearchSwipeAction({}, song),
            song.videoId == currentSong?.videoId, false, playingAccent, false,
        )
        LazyColumn(contentPadding = pagePadding) {
            item { PageTitle(DesktopDestination.LIBRARY.label) }
            item {
                OutlinedTextField(
                    query, { query = it }, singleLine = true, placeholder = { Text("Buscar en tu biblioteca") },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) }, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
            }
            // While searching, the matches replace the rest of the page; the return stops adding
            // items after them.
            if (query.isNotBlank()) {
                if (found.isEmpty()) item { Text("Ninguna canción coincide con «${query.trim()}»", color = desktopSecondary) }
                itemsIndexed(found, key = { i, song -> "found/$i/${song.stableKey()}" }) { index, song -> rows(found, index, song) }
                return@LazyColumn
            }
            items(libraryLinks) { link ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { onOpen(link.item) }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Icon(link.icon, contentDescription = null, tint = desktopAccent)
                    Text(link.item.title, color = Color.White)
                }
            }
            // Liked songs, then added songs, each with a header only when it isn't empty; the keys
            // start with the title, so a song in both lists keeps unique keys.
            listOf("Canciones que te gustan" to library.likedSongs, "Canciones añadidas" to library.librarySongs).forEach { (title, list) ->
                if (list.isNotEmpty()) item { ShelfTitle(title) }
                itemsIndexed(list, key = { i, song -> "$title/$i/${song.stableKey()}" }) { index, song -> rows(list, index, song) }
            }
            items(library.shelves, key = { it.title }) { shelf ->
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ShelfTitle(shelf.title)
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { onShowAll(shelf) }) { Text("Ver todo", color = desktopAccent) }
                    }
                    // The shelf title that ShelfRow reports is ignored here; only the item is
                    // opened.
                    ShelfRow(shelf, currentSong, { item, _ -> onOpen(item) }, onMenu)
                }
            }
        }
    }
}

/** One whole library shelf as a grid of cards, as many to a row as the width takes. */
@Composable
private fun LibraryShelfGrid(shelf: HomeShelf, currentSong: Song?, onOpen: (ShelfItem) -> Unit, onMenu: (Song) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(pagePadding)) {
        // The column count and card width both come from the available width, so the cards fill
        // each row of the grid.
        val spec = LibraryGridSpec.forWidth(maxWidth)
        LazyVerticalGrid(GridCells.Fixed(spec.columns), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The title spans the whole first line of the grid.
            item(span = { GridItemSpan(maxLineSpan) }) { PageTitle(shelf.title) }
            gridItems(shelf.items) { item ->
                Box(Modifier.width(spec.cardWidth)) {
                    ShelfCard(item, { onOpen(item) }, songMenuOf(onMenu)?.let { { it(item) } }, item.matchesCurrentlyPlaying(currentSong), false)
                }
            }
        }
    }
}

/**
 * Settings, shown while [DesktopOverlays.settingsPage] is set: its top ([SETTINGS_MAIN]) holds the sections, a
 * sub-page another value; Back and Escape leave either through goBack.
 */
@Composable
internal fun SettingsPage(overlays: DesktopOverlays, audio: DesktopAudioSettings, setAutoplay: (Boolean) -> Unit, youtubeMusic: @Composable () -> Unit) {
    // The equalizer dialog is drawn while the flag is set, and its close callback clears the flag.
    var equalizerOpen by remember { mutableStateOf(false) }
    if (equalizerOpen) DesktopEqualizerDialog { equalizerOpen = false }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pagePadding)) {
        when (overlays.settingsPage) {
            // The three scrobbling services share a page. getValue finds its key because this
            // branch matched one of them; the property is read again with !! because a mutable
            // state isn't smart-cast.
            SETTINGS_LASTFM, SETTINGS_LISTENBRAINZ, SETTINGS_DISCORD -> {
                PageTitle(mapOf(SETTINGS_LASTFM to "Last.fm", SETTINGS_LISTENBRAINZ to "ListenBrainz", SETTINGS_DISCORD to "Discord").getValue(overlays.settingsPage!!))
                ScrobbleSettingsPage(overlays, overlays.settingsPage)
            }
            SETTINGS_LICENCES -> {
                PageTitle(DesktopStrings.get("licenses", "Licencias de código abierto"))
                LicencesPage()
            }
            else -> {
                // Any other value, including SETTINGS_MAIN and null, shows the main sections in
                // this order.
                PageTitle(DesktopDestination.SETTINGS.label)
                SettingsSection(DesktopStrings.get("account", "Cuenta"))
                WiwySettingsAccount()
                WiwySettingsUpdate()
                WiwySettingsLogout()
                youtubeMusic()
                SettingsSection(DesktopStrings.get("general", "General"))
                DesktopAppLambdas.languageRow()
                DesktopAppLambdas.cacheSettings()
                LaunchAtLoginRow()
                SpotifyCanvasRow()
                SettingsSection(DesktopStrings.get("audio", "Audio"))
                // The trailing lambda opens the equalizer dialog.
                AudioSettings(audio, setAutoplay) { equalizerOpen = true }
                SettingsSection(DesktopStrings.get("sources", "Fuentes"))
                SourcesSettings()
                SettingsSection(DesktopStrings.get("window", "Ventana"))
                TitleBarRow()
                LicencesRow(overlays)
                ScrobbleSettingsRows(overlays)
            }
        }
    }
}

/** The empty page of a destination: the library signed out, no downloads, no local music. */
@Composable
internal fun EmptyDestinationPage(destination: DesktopDestination) {
    // The else case covers LOCAL_MUSIC and any other destination passed in.
    val (icon, title, hint) = when (destination) {
        DesktopDestination.LIBRARY -> Triple(Icons.Rounded.LibraryMusic, "Inicia sesión en YouTube Music", "Tu biblioteca aparecerá aquí cuando conectes tu cuenta.")
        DesktopDestination.DOWNLOADS -> Triple(Icons.Rounded.Download, "No hay descargas", "Las canciones que descargues aparecerán aquí.")
        else -> Triple(Icons.Rounded.Folder, "No hay música local", "La música de tus carpetas aparecerá aquí.")
    }
    Column(Modifier.fillMaxSize().padding(pagePadding)) {
        PageTitle(destination.label)
        DesktopEmptyPage(icon, title, hint)
    }
}

/** The downloads on their way (a failed one with its reason), then the downloaded songs, newest first. */
@Composable
internal fun DownloadsPage(items: List<DesktopDownloadItem>, downloads: List<Song>, currentSong: Song?, onPlaySongs: (List<Song>, Int) -> Unit, onMenu: (Song) -> Unit) {
    // The empty page shows only when there are neither pending downloads nor downloaded songs.
    if (items.isEmpty() && downloads.isEmpty()) return EmptyDestinationPage(DesktopDestination.DOWNLOADS)
    LazyColumn(contentPadding = pagePadding) {
        item { PageTitle(DesktopDestination.DOWNLOADS.label) }
        // Keyed by sequence, so two downloads of the same song stay separate rows.
        items(items, key = { "item/${it.sequence}" }) { item ->
            val state = item.state
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                DesktopArtwork(item.song.thumbnailUrl, Modifier.size(44.dp).clip(RoundedCornerShape(4.dp)))
                Column(Modifier.weight(1f)) {
                    Text(item.song.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A failed download shows its message in a color of its own.
                    Text(
                        when (state) {
                            DesktopDownloadState.Waiting -> "En espera"
                            DesktopDownloadState.Downloading -> "Descargando…"
                            is DesktopDownloadState.Failed -> "No se pudo descargar: ${state.message}"
                        },
                        color = if (state is DesktopDownloadState.Failed) Color(0xFFFF8A80) else desktopSecondary, fontSize = 12.sp,
                    )
                }
                // The small spinner appears only while the download is running.
                if (state == DesktopDownloadState.Downloading) CircularProgressIndicator(Modifier.size(18.dp), color = desktopAccent, strokeWidth = 2.dp)
            }
        }
        // Keyed by videoId, so the list must not hold the same id twice.
        itemsIndexed(downloads, key = { _, song -> "song/${song.videoId}" }) { index, song ->
            SongRow(song, { onPlaySongs(downloads, index) }, { onMenu(song) }, {}, song.videoId == currentSong?.videoId, false, playingAccent, false)
        }
    }
}

/**
 * The songs of the local music folder in the library's order, then their artists; an artist opens its songs
 * ([showAll], which the back stack keeps).
 */
@Composable
internal fun LocalMusicPage(
    songs: List<Song>,
    showAll: HomeShelf?,
    currentSong: Song?,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onMenu: (Song) -> Unit,
    onOpenGroup: (Map.Entry<String, List<Song>>) -> Unit,
) {
    if (songs.isEmpty()) return EmptyDestinationPage(DesktopDestination.LOCAL_MUSIC)
    val sort = AppUi.host.librarySort.collectAsState().value
    // Sorted again whenever the songs or the saved sort change.
    val sorted = remember(songs, sort) { songs.sortedForDesktopLibrary(sort) }
    val shown = remember(sorted, showAll) {
        // With a group open, its items are matched back to the sorted songs by videoId in the
        // group's order; items with no match are dropped: [b, x, a] with x missing gives [b, a].
        showAll?.items?.mapNotNull { item -> sorted.firstOrNull { it.videoId == item.videoId } } ?: sorted
    }
    // groupBy keeps the order in which each artist first appears in the sorted list.
    val groups = remember(sorted) { sorted.groupBy { it.artist }.entries.toList() }
    val groupItem = remember(groups) { DesktopLibraryGroupItem(groups, onOpenGroup) }
    LazyColumn(contentPadding = pagePadding) {
        item { PageTitle(showAll?.title ?: DesktopDestination.LOCAL_MUSIC.label) }
        // Keyed by videoId, so a shown list must not repeat a song.
        items(shown.size, key = { "song/${shown[it].videoId}" }) { index ->
            val song = shown[index]
            SongRow(song, { onPlaySongs(shown, index) }, { onMenu(song) }, {}, song.videoId == currentSong?.videoId, false, playingAccent, false)
        }
        // The artist list shows only on the full page, not while a group is open.
        if (showAll == null) {
            item { ShelfTitle("Artistas") }
            items(groups.size, key = { "group/${groups[it].key}" }) { groupItem(this, it) }
        }
    }
}
