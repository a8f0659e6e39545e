package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the search states into a no-argument callback. It keeps the MutableState holders
 * themselves, so each call works on their current values.
 */
internal class SearchAction(
    private val overlays: DesktopOverlays,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val searchLoading: MutableState<Boolean>,
    private val destination: MutableState<DesktopDestination>,
    private val searchTyping: MutableState<Boolean>,
    private val searchSuggestions: MutableState<List<String>>,
    private val searchTypeahead: MutableState<List<SearchResult>>,
    private val searchCommitted: MutableState<Boolean>,
    private val searchScrollReset: MutableState<Int>,
    private val searchError: MutableState<String?>,
    private val searchFilter: MutableState<SearchFilter>,
    private val searchRows: MutableState<List<SearchResult>>,
) : () -> Unit {
    /**
     * Several arguments share a type, so a reordered list still compiles but wires the wrong
     * state.
     */
    override fun invoke() = valdeTecDesktopAppSearch(overlays, scope, query, searchLoading, destination, searchTyping, searchSuggestions, searchTypeahead, searchCommitted, searchScrollReset, searchError, searchFilter, searchRows)
}
