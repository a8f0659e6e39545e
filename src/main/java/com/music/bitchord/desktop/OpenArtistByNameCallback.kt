/*
 * Binds a scope, the overlays object and the artist and collection state holders into a (String)
 * -> Unit callback that passes them, with the artist name, to openArtistByName.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

internal class OpenArtistByName(
    private val scope: CoroutineScope,
    private val overlays: DesktopOverlays,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val artistState: MutableState<UiState<ArtistPage>>,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val artistReloads: MutableState<Int>
) : (String) -> Unit {
    /**
     * The name is forwarded as given, without trimming or checks here.
     */
    override fun invoke(artistName: String) {
        openArtistByName(
            scope, overlays, openedArtist, artistState, openedCollection,
            artistReloads, artistName
        )
    }
}
