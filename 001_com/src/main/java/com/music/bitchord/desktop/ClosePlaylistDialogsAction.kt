package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

/**
 * Returns a callback that closes the playlist dialogs using these holders.
 */
fun closePlaylistDialogsAction(
    overlays: DesktopOverlays,
    playlistTarget: MutableState<Song?>,
    playlistError: MutableState<String?>,
    playlistBusy: MutableState<Boolean>,
): () -> Unit = {
    closePlaylistDialogs(overlays, playlistTarget, playlistError, playlistBusy)
}
