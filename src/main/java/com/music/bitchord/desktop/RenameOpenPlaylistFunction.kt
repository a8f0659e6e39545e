/*
 * Wraps renaming the opened playlist as a function object that takes the new name. It holds a
 * coroutine scope and the opened-collection, busy, error, library, overlay, target and staleness
 * holders. On each call it forwards them with the name to valdeTecDesktopAppRenameOpenPlaylist.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

import kotlinx.coroutines.CoroutineScope

/** Function object that forwards to [valdeTecDesktopAppRenameOpenPlaylist]. */
internal class RenameOpenPlaylistFunction(
    private val scope: CoroutineScope,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val playlistBusy: MutableState<Boolean>,
    private val playlistError: MutableState<String?>,
    private val libraryState: MutableState<UiState<LibraryPage>>,
    private val overlays: DesktopOverlays,
    private val playlistTarget: MutableState<Song?>,
    private val libraryStale: MutableState<Boolean>,
) : (String) -> Unit {
    /** Renames the opened playlist to [name]. */
    override fun invoke(name: String) {
        // Arguments follow the constructor's order with name last. invoke does not check the name
        // or whether a collection is open.
        valdeTecDesktopAppRenameOpenPlaylist(
            scope, openedCollection, playlistBusy, playlistError, libraryState,
            overlays, playlistTarget, libraryStale, name
        )
    }
}
