package com.music.bitchord.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Invokes the current load-more callback once the last visible item index is within
 * 3 items of the end of the loaded list, unless a load is already in progress.
 */
internal class HomeScreenLoadMoreCollector(
    private val loadingMore: Boolean,
    private val loadMoreState: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastIndex, totalItems) = value
        // With 20 items, last indices 17 to 19 trigger loading; an empty list never does.
        // loadingMore stays fixed for this collector's lifetime.
        if (!loadingMore && totalItems > 0 && lastIndex >= totalItems - 3) {
            loadMoreState.value.invoke()
        }
    }
}
