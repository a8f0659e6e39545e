package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song

/** Function object that forwards to [valdeTecDesktopAppAddToPlaylist]. */
internal class AddToPlaylistFunction(
    private val persistence: DesktopPersistence,
    private val playlistTarget: MutableState<Song?>,
    private val playlists: MutableState<List<DesktopPlaylist>>,
) : (DesktopPlaylist) -> Unit {
    /** Adds the playlist target to [playlist]. */
    override fun invoke(playlist: DesktopPlaylist) {
        // Passes the state holders themselves rather than their values, so later changes to the
        // target or playlist list still reach this call.
        valdeTecDesktopAppAddToPlaylist(persistence, playlistTarget, playlists, playlist)
    }
}
