/*
 * Watches pointer input for presses of the mouse Back button and calls goBack on each one, passing
 * the navigation history, restoring flag, overlays and screen-state holders the handler was built
 * with. Because it implements PointerInputEventHandler, it can be handed to a pointer input
 * modifier, and its invoke runs as one suspending loop for as long as that input scope lives. The
 * holders are shared references, so goBack reads and changes their current contents.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState
import com.music.valdetec.desktop.DesktopDestination

/** The mouse Back button navigates in-app history. Listens on the Initial pass so it sees
 *  presses before child gesture handlers do. */
internal class BackButtonHandler(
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
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits by itself; it ends only when the coroutine running it is
            // cancelled, for example when the pointer input scope is disposed.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only Press events with the Back button held pass, so moves and releases are
                // ignored and each physical press triggers goBack once.
                if (
                    event.type == PointerEventType.Press &&
                    event.buttons.isBackPressed
                ) {
                    // The event is not consumed here, so later passes and child handlers still
                    // receive the same press.
                    goBack(
                        navHistory,
                        navRestoring,
                        overlays,
                        destination,
                        openedArtist,
                        openedCollection,
                        selectedMoodGenre,
                        libraryShowAll,
                        collectionError,
                        moodGenreShelves,
                        artistState,
                        artistReloads,
                    )
                }
            }
        }
    }
}
