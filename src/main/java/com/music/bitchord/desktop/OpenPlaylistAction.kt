/*
 * Turns the playlist-opening call into a (DesktopPlaylist) -> Unit value: the constructor captures
 * the overlays and three state holders, and each call passes them to
 * valdeTecDesktopAppOpenPlaylist with the chosen playlist last.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

internal class OpenPlaylistAction(
    private val overlays: DesktopOverlays,
    private val openedArtistState: MutableState<DesktopArtistTarget?>,
    private val collectionErrorState: MutableState<String?>,
    private val openedCollectionState: MutableState<DesktopCollection?>,
) : (DesktopPlaylist) -> Unit {
    override fun invoke(playlist: DesktopPlaylist) =
        valdeTecDesktopAppOpenPlaylist(
            overlays,
            openedArtistState,
            collectionErrorState,
            openedCollectionState,
            playlist,
        )
}
