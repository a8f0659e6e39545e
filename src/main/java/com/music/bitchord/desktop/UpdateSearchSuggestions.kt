/*
 * Clears the suggestions, or fetches new ones for the current query after a 220 ms pause.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Fetches instant suggestions as the user types in the search field. */
internal suspend fun updateSearchSuggestions(
    searchTyping: MutableState<Boolean>,
    query: MutableState<String>,
    searchSuggestions: MutableState<List<String>>,
) {
    // Typing that has stopped, or a blank query such as "  ", clears the list at once.
    if (!searchTyping.value || query.value.isBlank()) {
        searchSuggestions.value = emptyList()
        return
    }
    delay(220)
    DesktopSearchClient.searchSuggestions(query.value)
        .onSuccess { suggestions ->
            if (searchTyping.value) searchSuggestions.value = suggestions
        }
        .onFailure { searchSuggestions.value = emptyList() }
}
