/*
 * Loads the home feed only when the WIWY artist list is non-empty, and otherwise does nothing.
 * Every other argument is passed to loadHome unchanged.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope
import com.music.valdetec.desktop.WiwyArtist

/** Loads the home feed once there are WIWY artists. */
internal fun loadHomeIfWiwyReady(
    wiwyArtists: State<List<WiwyArtist>>,
    youtubeSourceEnabled: Boolean,
    homeSeenTitles: HashSet<String>,
    scope: CoroutineScope,
    homeState: MutableState<UiState<List<HomeShelf>>>,
    homeGeneration: MutableState<Int>,
    homeIdentity: MutableState<String?>,
    homeContinuation: MutableState<String?>,
    homeLoadingMore: MutableState<Boolean>,
    homeRecentsLoading: MutableState<Boolean>,
    wiwyOwner: String,
) {
    // The list is read once, when the function is called. If it is empty, no home state changes,
    // so the caller has to call again once artists arrive.
    if (wiwyArtists.value.isEmpty()) return
    // The artist list is not passed on; it only decides whether this call loads anything.
    loadHome(
        youtubeSourceEnabled = youtubeSourceEnabled,
        homeSeenTitles = homeSeenTitles,
        scope = scope,
        homeState = homeState,
        homeGeneration = homeGeneration,
        homeIdentity = homeIdentity,
        homeContinuation = homeContinuation,
        homeLoadingMore = homeLoadingMore,
        homeRecentsLoading = homeRecentsLoading,
        wiwyOwner = wiwyOwner,
    )
}
