package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.UiState

/**
 * Resolve a plain-text artist name to its artist page id, then re-use the
 * regular artist navigation. If the lookup fails or finds nothing, nothing
 * is opened.
 */
suspend fun openArtistByName(
    name: String,
    overlays: DesktopOverlays,
    openedArtist: MutableState<DesktopArtistTarget?>,
    artistState: MutableState<UiState<ArtistPage>>,
    openedCollection: MutableState<DesktopCollection?>,
    artistReloads: MutableState<Int>,
) {
    // A failed lookup and an empty result are handled alike: getOrNull turns a failure into null,
    // so the function returns without opening anything.
    val id = YtMusicRepository.findArtistPageId(name).getOrNull() ?: return
    openArtist(overlays, openedArtist, artistState, openedCollection, artistReloads, id, name)
}
