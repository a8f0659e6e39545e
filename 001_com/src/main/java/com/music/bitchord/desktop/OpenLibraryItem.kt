package com.music.bitchord.desktop

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Gathers every state the library-item handler touches into one (ShelfItem) -> Unit callback. All
 * holders are stored by reference, so values assigned after construction are visible when it runs.
 */
internal class OpenLibraryItem(
    private val overlays: DesktopOverlays,
    private val libraryStale: androidx.compose.runtime.MutableState<Boolean>,
    private val libraryState: androidx.compose.runtime.MutableState<UiState<LibraryPage>>,
    private val sessionRevision: androidx.compose.runtime.MutableState<Int>,
    private val openedArtist: androidx.compose.runtime.MutableState<DesktopArtistTarget?>,
    private val openedCollection: androidx.compose.runtime.MutableState<DesktopCollection?>,
    private val selectedMoodGenre: androidx.compose.runtime.MutableState<MoodGenre?>,
    private val libraryShowAll: androidx.compose.runtime.MutableState<HomeShelf?>,
    private val searchFocusRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val destination: androidx.compose.runtime.MutableState<DesktopDestination>,
    private val playlists: androidx.compose.runtime.MutableState<List<DesktopPlaylist>>,
    private val collectionError: androidx.compose.runtime.MutableState<String?>,
    private val homeState: androidx.compose.runtime.MutableState<UiState<List<HomeShelf>>>,
    private val liveQueue: androidx.compose.runtime.MutableState<DesktopQueue?>,
    private val preShuffleOrder: androidx.compose.runtime.MutableState<List<String>?>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: androidx.compose.runtime.MutableState<Song?>,
    private val history: androidx.compose.runtime.MutableState<List<Song>>,
    private val artistState: androidx.compose.runtime.MutableState<UiState<ArtistPage>>,
    private val artistReloads: androidx.compose.runtime.MutableState<Int>,
    private val collectionReloads: androidx.compose.runtime.MutableState<Int>,
) : (ShelfItem) -> Unit {
    // playbackEngine and partySyncHolder are passed as boxes rather than their contents, so an
    // engine or party sync set later reaches the delegate. sessionRevision, artistReloads and
    // collectionReloads are all Int states, so argument order must match the delegate exactly.
    override fun invoke(it: ShelfItem) = valdeTecDesktopAppOpenLibraryItem(overlays, libraryStale, libraryState, sessionRevision, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll, searchFocusRequested, destination, playlists, collectionError, homeState, liveQueue, preShuffleOrder, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, artistState, artistReloads, collectionReloads, it)
}
