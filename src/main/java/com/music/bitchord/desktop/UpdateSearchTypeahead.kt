/*
 * Works like the suggestion flow but returns search results: it clears on idle or blank input;
 * otherwise it waits 400 ms, fetches, and keeps at most the first 8 results.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.delay

/** Fetches debounced suggestions as the user types in the search field. */
internal suspend fun updateSearchTypeahead(
    searchTyping: MutableState<Boolean>,
    query: MutableState<String>,
    searchTypeahead: MutableState<List<SearchResult>>,
) {
    if (!searchTyping.value || query.value.isBlank()) {
        searchTypeahead.value = emptyList()
        return
    }
    delay(400)
    // The query is read after the wait, so the latest text is used. A failure empties the list
    // instead of keeping old results.
    DesktopSearchClient.searchTypeahead(query.value)
        .onSuccess { suggestions ->
            if (searchTyping.value) searchTypeahead.value = suggestions.take(8)
        }
        .onFailure { searchTypeahead.value = emptyList() }
}
