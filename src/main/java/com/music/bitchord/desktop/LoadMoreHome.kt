/*
 * Wraps the home-feed paging state into a no-argument callback that forwards it to loadMoreHome on
 * every call.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreHome(
    private val scope: CoroutineScope,
    private val homeContinuation: MutableState<String?>,
    private val homeLoadingMore: MutableState<Boolean>,
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
    private val homeGeneration: MutableState<Int>,
    private val homeSeenTitles: HashSet<String>
) : () -> Unit {
    override fun invoke() {
        loadMoreHome(
            scope, homeContinuation, homeLoadingMore, homeState, homeGeneration, homeSeenTitles
        ) }
}
