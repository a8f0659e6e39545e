/*
 * Wraps playlist creation as a function object that takes a name and a privacy setting. It stores
 * persistence, a coroutine scope and the dialog, playlist and library state holders. On each call
 * it passes all of these, followed by the two arguments, to valdeTecDesktopAppCreatePlaylist.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState

import kotlinx.coroutines.CoroutineScope

/** Function object that forwards to [valdeTecDesktopAppCreatePlaylist]. */
internal class CreatePlaylistFunction(
    private val persistence: DesktopPersistence,
    private val scope: CoroutineScope,
    private val playlistTarget: MutableState<Song?>,
    private val playlists: MutableState<List<DesktopPlaylist>>,
    private val overlays: DesktopOverlays,
    private val playlistError: MutableState<String?>,
    private val playlistBusy: MutableState<Boolean>,
    private val libraryState: MutableState<UiState<LibraryPage>>,
    private val libraryStale: MutableState<Boolean>,
) : (String, PlaylistPrivacy) -> Unit {
    /** Creates a playlist with the given name and privacy. */
    override fun invoke(name: String, privacy: PlaylistPrivacy) {
        // The holders are passed rather than their values, so the callee works with whatever they
        // contain when this runs. invoke does not check name itself.
        valdeTecDesktopAppCreatePlaylist(
            persistence, scope, playlistTarget, playlists, overlays, playlistError,
            playlistBusy, libraryState, libraryStale, name, privacy
        )
    }
}
