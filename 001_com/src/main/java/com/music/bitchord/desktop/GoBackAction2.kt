package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

/**
 * Bundles the navigation and screen state so goBack can be passed around as a plain no-argument
 * callback. Each holder is kept by reference, so a call changes the caller's live state.
 */
private class GoBackAction2(
    private val navHistory: SnapshotStateList<DesktopNavEntry>,
    private val navRestoring: BooleanArray,
    private val overlays: DesktopOverlays,
    private val destination: MutableState<DesktopDestination>,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val selectedMoodGenre: MutableState<MoodGenre?>,
    private val libraryShowAll: MutableState<HomeShelf?>,
    private val collectionError: MutableState<String?>,
    private val moodGenreShelves: MutableState<UiState<List<HomeShelf>>>,
    private val artistState: MutableState<UiState<ArtistPage>>,
    private val artistReloads: MutableState<Int>,
) : () -> Unit {
    /**
     * navRestoring is an array, so changes goBack makes to it are visible to everyone else holding
     * it.
     */
    override fun invoke() = goBack(
        navHistory, navRestoring, overlays, destination,
        openedArtist, openedCollection, selectedMoodGenre, libraryShowAll,
        collectionError, moodGenreShelves, artistState, artistReloads,
    )
}
