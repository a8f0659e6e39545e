/*
 * Loads the home feed and merges its shelves into shared Compose state, but only while the
 * generation captured at construction still equals the live homeGeneration, so a newer load's
 * results win. On success the continuation token is stored before the shelves are published
 * through publishHomeShelves, which shares homeSeenTitles with the supplement loader. On failure
 * an error replaces only a state that is not already Success, so shelves already on screen stay
 * visible.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeFeed
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState

internal class HomeFeedLoader(
    private val generation: Int,
    private val homeGeneration: MutableState<Int>,
    private val homeContinuation: MutableState<String?>,
    private val homeSeenTitles: HashSet<String>,
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
) {
    suspend operator fun invoke() {
        DesktopSearchClient.home().fold(
            onSuccess = { feed: HomeFeed ->
                // Results from a superseded load are dropped.
                if (generation == homeGeneration.value) {
                    // Assigned even when null, which clears any continuation token left by an
                    // earlier load.
                    homeContinuation.value = feed.continuation
                    publishHomeShelves(
                        seenTitles = homeSeenTitles,
                        stateHolder = homeState,
                        incoming = feed.shelves,
                    )
                }
            },
            onFailure = { error ->
                if (generation == homeGeneration.value &&
                    homeState.value !is UiState.Success
                ) {
                    // Falls back to a fixed message when the failure carries no message.
                    homeState.value = UiState.Error(
                        error.message ?: "Could not load Home",
                    )
                }
            },
        )
    }
}
