package com.music.bitchord.ui.screens

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the last visible row is within four rows of the end.
internal class LoadMoreCollector(
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // With 20 rows, a last visible index of 16 or more asks for more; an empty list never
        // does.
        if (!loadingMore && total > 0 && lastVisible >= total - 4) {
            onLoadMore()
        }
    }
}
