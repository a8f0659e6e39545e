/*
 * Fills in the opened artist's page from the search client while the page state is still Loading,
 * setting it to Success or Error.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.UiState

internal suspend fun loadOpenedArtist(
    openedArtist: MutableState<DesktopArtistTarget?>,
    artistState: MutableState<UiState<ArtistPage>>,
) {
    val target = openedArtist.value ?: return
    // Any state other than Loading means the page is already loaded or has failed, so it is not
    // fetched again.
    if (artistState.value !is UiState.Loading) return
    DesktopSearchClient.artistPage(target.browseId)
        .onSuccess { artistState.value = UiState.Success(it) }
        .onFailure {
            artistState.value = UiState.Error(
                it.message ?: "Could not open ${target.name}",
            )
        }
}
