package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song

/** Function object that forwards to [valdeTecDesktopAppClosePlaylistDialogs]. */
internal class ClosePlaylistDialogsFunction(
    private val overlays: DesktopOverlays,
    private val playlistTarget: MutableState<Song?>,
    private val playlistError: MutableState<String?>,
    private val playlistBusy: MutableState<Boolean>,
) : () -> Unit {
    /** Closes the playlist dialogs. */
    override fun invoke() {
        // The four state holders are passed in this order, not their values.
        valdeTecDesktopAppClosePlaylistDialogs(overlays, playlistTarget, playlistError, playlistBusy)
    }
}
