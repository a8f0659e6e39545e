package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

/** Function reference to the app's [goBack] navigation handler. */
private class GoBackSecond(
    private val navHistory: SnapshotStateList<DesktopNavEntry>,
    private val navRestoring: BooleanArray,
    private val overlays: DesktopOverlays,
    private val destinationDelegate: MutableState<DesktopDestination>,
    private val openedArtistDelegate: MutableState<DesktopArtistTarget?>,
    private val openedCollectionDelegate: MutableState<DesktopCollection?>,
    private val selectedMoodGenreDelegate: MutableState<MoodGenre?>,
    private val libraryShowAllDelegate: MutableState<HomeShelf?>,
    private val collectionErrorDelegate: MutableState<String?>,
    private val moodGenreShelvesDelegate: MutableState<UiState<List<HomeShelf>>>,
    private val artistStateDelegate: MutableState<UiState<ArtistPage>>,
    private val artistReloadsDelegate: MutableState<Int>,
) : () -> Unit {
    /**
     * Takes no input. The captured history and state holders are read when called, not when this
     * object was built.
     */
    override fun invoke() {
        // The argument order must match goBack's parameters. The history list and navRestoring
        // array are shared by reference, so their changes reach every other holder.
        goBack(
            navHistory, navRestoring, overlays, destinationDelegate, openedArtistDelegate,
            openedCollectionDelegate, selectedMoodGenreDelegate, libraryShowAllDelegate,
            collectionErrorDelegate, moodGenreShelvesDelegate, artistStateDelegate,
            artistReloadsDelegate,
        )
    }
}
