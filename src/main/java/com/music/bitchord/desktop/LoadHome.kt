/*
 * Captures the home-feed flag, coroutine scope and state holders into a no-argument callback that
 * forwards all ten to loadHome on each call.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

internal class LoadHome(
    private val youtubeSourceEnabled: Boolean,
    private val homeSeenTitles: HashSet<String>,
    private val scope: CoroutineScope,
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
    private val homeGeneration: MutableState<Int>,
    private val homeIdentity: MutableState<String?>,
    private val homeContinuation: MutableState<String?>,
    private val homeLoadingMore: MutableState<Boolean>,
    private val homeRecentsLoading: MutableState<Boolean>,
    private val wiwyOwner: String
) : () -> Unit {
    override fun invoke() {
        loadHome(
            youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration,
            homeIdentity, homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner
        ) }
}
