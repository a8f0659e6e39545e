/*
 * Wraps valdeTecDesktopAppSelectDestination as a (DesktopDestination) -> Unit value, so navigation
 * can be passed around as one object. The constructor captures the overlays and nine state
 * holders: library staleness, library data, session revision, opened artist, opened collection,
 * mood genre, show-all shelf, search focus and the current destination. Each call forwards them
 * unchanged, with the requested destination added last.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import com.music.valdetec.desktop.DesktopDestination

/**
 * Holds nothing of its own beyond these references, so one instance can be called many times and
 * every call works on the same shared holders; any of them the callee writes will recompose the
 * Compose code that reads it.
 */
internal class SelectDestinationAction(
    private val overlays: DesktopOverlays,
    private val libraryStaleState: MutableState<Boolean>,
    private val libraryStateState: MutableState<UiState<LibraryPage>>,
    private val sessionRevisionState: MutableState<Int>,
    private val openedArtistState: MutableState<DesktopArtistTarget?>,
    private val openedCollectionState: MutableState<DesktopCollection?>,
    private val selectedMoodGenreState: MutableState<MoodGenre?>,
    private val libraryShowAllState: MutableState<HomeShelf?>,
    private val searchFocusRequestedState: MutableState<Boolean>,
    private val destinationState: MutableState<DesktopDestination>,
) : (DesktopDestination) -> Unit {
    /**
     * Calls the same valdeTecDesktopAppSelectDestination as openLibraryItem, so a
     * change there alters both. libraryStaleState and searchFocusRequestedState are both Boolean
     * states, so their order must match the callee's.
     */
    override fun invoke(destination: DesktopDestination) =
        valdeTecDesktopAppSelectDestination(
            overlays,
            libraryStaleState,
            libraryStateState,
            sessionRevisionState,
            openedArtistState,
            openedCollectionState,
            selectedMoodGenreState,
            libraryShowAllState,
            searchFocusRequestedState,
            destinationState,
            destination,
        )
}
