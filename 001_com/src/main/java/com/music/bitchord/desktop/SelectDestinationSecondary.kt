package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

/**
 * Second destination selector with the same inputs as SelectDestinationLibrary. Each call reads
 * the live states, not values captured at construction.
 */
internal class SelectDestinationSecondary(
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
     * Shares valdeTecDesktopAppSelectDestination with SelectDestinationLibrary. The two Boolean
     * states are positional and easy to swap unnoticed.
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
