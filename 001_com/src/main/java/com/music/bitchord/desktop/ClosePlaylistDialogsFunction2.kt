package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.Song

/** Second function object that forwards to [valdeTecDesktopAppClosePlaylistDialogs]. */
internal class ClosePlaylistDialogsFunction2(
    private val overlays: DesktopOverlays,
    private val playlistTarget: MutableState<Song?>,
    private val playlistError: MutableState<String?>,
    private val playlistBusy: MutableState<Boolean>,
) : () -> Unit {
    /** Closes the playlist dialogs. */
    override fun invoke() {
        // Identical call to ClosePlaylistDialogsFunction, so both objects behave the same when
        // given the same holders.
        valdeTecDesktopAppClosePlaylistDialogs(overlays, playlistTarget, playlistError, playlistBusy)
    }
}
