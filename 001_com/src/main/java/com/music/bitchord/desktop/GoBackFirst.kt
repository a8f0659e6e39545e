package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

/** Function reference to the app's [goBack] navigation handler. */
private class GoBackFirst(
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
     * Takes no input. Every value comes from state captured at construction, so repeated calls act
     * on whatever the history and screens hold at that moment.
     */
    override fun invoke() {
        // The argument order follows goBack's parameters. navRestoring is a shared array, so any
        // change goBack makes to it is seen by every other holder of that array.
        goBack(
            navHistory, navRestoring, overlays, destinationDelegate, openedArtistDelegate,
            openedCollectionDelegate, selectedMoodGenreDelegate, libraryShowAllDelegate,
            collectionErrorDelegate, moodGenreShelvesDelegate, artistStateDelegate,
            artistReloadsDelegate,
        )
    }
}
