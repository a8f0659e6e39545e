/*
 * Adapts openLibraryItem into a single-argument (ShelfItem) -> Unit function value, so anything
 * holding a library item can open it through one callback. The constructor captures every holder
 * openLibraryItem needs, and each call passes all of them by name, together with the item. The
 * captured values are MutableState objects, a Ref.ObjectRef and an array, and the handler keeps
 * references to them, not copies. Any write openLibraryItem makes through them is therefore seen
 * by every other holder of the same objects, and changes other code makes show up on the next
 * call.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import com.music.valdetec.desktop.DesktopDestination

/**
 * Takes 24 values: the 16 that OpenShelfItemHandler takes, plus libraryStale, libraryState,
 * sessionRevision, selectedMoodGenre, libraryShowAll, searchFocusRequested, destination and
 * playlists. Both handlers affect the same state only when they are built from the same holder
 * instances.
 */
internal class OpenLibraryItemHandler(
    private val overlays: DesktopOverlays,
    private val libraryStale: MutableState<Boolean>,
    private val libraryState: MutableState<UiState<LibraryPage>>,
    private val sessionRevision: MutableState<Int>,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val selectedMoodGenre: MutableState<MoodGenre?>,
    private val libraryShowAll: MutableState<HomeShelf?>,
    private val searchFocusRequested: MutableState<Boolean>,
    private val destination: MutableState<DesktopDestination>,
    private val playlists: MutableState<List<DesktopPlaylist>>,
    private val collectionError: MutableState<String?>,
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val preShuffleOrder: MutableState<List<String>?>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
    private val artistState: MutableState<UiState<ArtistPage>>,
    private val artistReloads: MutableState<Int>,
    private val collectionReloads: MutableState<Int>,
) : (ShelfItem) -> Unit {

    /**
     * Forwards each call unchanged and caches nothing. playbackEngine is passed as a container,
     * so a call gets whatever engine it holds at that moment, even if it changed after construction.
     */
    override fun invoke(item: ShelfItem) = openLibraryItem(
        overlays = overlays,
        libraryStale = libraryStale,
        libraryState = libraryState,
        sessionRevision = sessionRevision,
        openedArtist = openedArtist,
        openedCollection = openedCollection,
        selectedMoodGenre = selectedMoodGenre,
        libraryShowAll = libraryShowAll,
        searchFocusRequested = searchFocusRequested,
        destination = destination,
        playlists = playlists,
        collectionError = collectionError,
        homeState = homeState,
        liveQueue = liveQueue,
        preShuffleOrder = preShuffleOrder,
        persistence = persistence,
        playbackEngine = playbackEngine,
        partySyncHolder = partySyncHolder,
        scope = scope,
        selectedSong = selectedSong,
        history = history,
        artistState = artistState,
        artistReloads = artistReloads,
        collectionReloads = collectionReloads,
        item = item,
    )
}
