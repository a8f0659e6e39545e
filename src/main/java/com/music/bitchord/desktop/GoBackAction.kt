/*
 * Wraps the goBack helper in a no-argument function object that captures the navigation, overlay
 * and page-state holders. Any caller can then take the same single back step that the shortcut
 * handler takes for Alt+Left and Escape. Because the holders themselves are stored rather than
 * their values, each call sees the current navigation history and page state.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import com.music.valdetec.desktop.DesktopDestination

/** Navigates back one step. */
class GoBackAction(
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
     * Passes the arguments in the same order the shortcut handler uses, and reads no state of its
     * own beyond the captured holders.
     */
    override fun invoke() {
        goBack(
            navHistory, navRestoring, overlays, destination, openedArtist,
            openedCollection, selectedMoodGenre, libraryShowAll, collectionError,
            moodGenreShelves, artistState, artistReloads,
        )
    }
}
