/*
 * Wraps deleteOpenPlaylist in a no-argument callback, so a UI element can trigger the deletion
 * without holding the scope and state holders itself.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the MutableState holders themselves rather than their values, so one lambda
 * built once stays usable as those states change.
 */
fun deleteOpenPlaylistAction(
    scope: CoroutineScope,
    openedCollection: MutableState<DesktopCollection?>,
    playlistBusy: MutableState<Boolean>,
    playlistError: MutableState<String?>,
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    libraryState: MutableState<UiState<LibraryPage>>,
    libraryStale: MutableState<Boolean>,
): () -> Unit = {
    deleteOpenPlaylist(
        scope, openedCollection, playlistBusy, playlistError, overlays, playlistTarget,
        libraryState, libraryStale,
    )
}
