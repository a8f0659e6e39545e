/*
 * Packages a search trigger as a no-argument function value. The constructor captures the
 * overlays, a coroutine scope and eleven state holders: the query, loading, destination, typing,
 * suggestions, typeahead, committed, scroll reset, error, filter and result rows. Each call hands
 * all of them to valdeTecDesktopAppSearch, so the callee can read and write them.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.CoroutineScope
import com.music.valdetec.desktop.DesktopDestination

internal class SearchAction(
    private val overlays: DesktopOverlays,
    private val scope: CoroutineScope,
    private val queryState: MutableState<String>,
    private val searchLoadingState: MutableState<Boolean>,
    private val destinationState: MutableState<DesktopDestination>,
    private val searchTypingState: MutableState<Boolean>,
    private val searchSuggestionsState: MutableState<List<String>>,
    private val searchTypeaheadState: MutableState<List<SearchResult>>,
    private val searchCommittedState: MutableState<Boolean>,
    private val searchScrollResetState: MutableState<Int>,
    private val searchErrorState: MutableState<String?>,
    private val searchFilterState: MutableState<SearchFilter>,
    private val searchRowsState: MutableState<List<SearchResult>>,
) : () -> Unit {
    /**
     * Arguments are positional. Three are MutableState<Boolean> (loading, typing, committed) and
     * two are MutableState<List<SearchResult>> (typeahead, rows), so swapping any of them still
     * compiles; keep this order matched to the callee's parameters.
     */
    override fun invoke() = valdeTecDesktopAppSearch(
        overlays,
        scope,
        queryState,
        searchLoadingState,
        destinationState,
        searchTypingState,
        searchSuggestionsState,
        searchTypeaheadState,
        searchCommittedState,
        searchScrollResetState,
        searchErrorState,
        searchFilterState,
        searchRowsState,
    )
}
