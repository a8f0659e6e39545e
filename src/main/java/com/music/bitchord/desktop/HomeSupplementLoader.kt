/*
 * Fetches supplementary home shelves for one browse id. It publishes them into the shared home
 * state only while the home generation still matches the value captured when the loader was built.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState

internal class HomeSupplementLoader(
    private val browseId: String,
    private val generation: Int,
    private val homeGeneration: MutableState<Int>,
    private val homeSeenTitles: HashSet<String>,
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
) {
    suspend operator fun invoke() {
        // Only a successful fetch reaches the block, so a failure leaves the home state untouched.
        DesktopSearchClient.homeSupplement(browseId).onSuccess { shelves ->
            if (generation == homeGeneration.value) {
                publishHomeShelves(
                    seenTitles = homeSeenTitles,
                    stateHolder = homeState,
                    incoming = shelves,
                )
            }
        }
    }
}
