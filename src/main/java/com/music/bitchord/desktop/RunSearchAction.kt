/*
 * Turns a search request into a (String) -> Unit callback bound to the desktop search state and a
 * coroutine scope. Each call hands all held state objects plus the new text to
 * valdeTecDesktopAppRunSearch, so UI code can start a search without holding that state itself.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import kotlinx.coroutines.CoroutineScope
import com.music.valdetec.desktop.DesktopDestination

/**
 * Fields are references to MutableState objects shared with the caller, so updates made through
 * them reach everyone holding the same state.
 */
internal class RunSearchAction(
    private val query: androidx.compose.runtime.MutableState<String>,
    private val searchTyping: androidx.compose.runtime.MutableState<Boolean>,
    private val searchSuggestions: androidx.compose.runtime.MutableState<List<String>>,
    private val searchTypeahead: androidx.compose.runtime.MutableState<List<SearchResult>>,
    private val overlays: DesktopOverlays,
    private val scope: CoroutineScope,
    private val searchLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val destination: androidx.compose.runtime.MutableState<DesktopDestination>,
    private val searchCommitted: androidx.compose.runtime.MutableState<Boolean>,
    private val searchScrollReset: androidx.compose.runtime.MutableState<Int>,
    private val searchError: androidx.compose.runtime.MutableState<String?>,
    private val searchFilter: androidx.compose.runtime.MutableState<SearchFilter>,
    private val searchRows: androidx.compose.runtime.MutableState<List<SearchResult>>,
) : (String) -> Unit {
    /**
     * Arguments are positional, so their order must match the helper's parameter list, with value
     * last.
     */
    override fun invoke(value: String) = valdeTecDesktopAppRunSearch(query, searchTyping, searchSuggestions, searchTypeahead, overlays, scope, searchLoading, destination, searchCommitted, searchScrollReset, searchError, searchFilter, searchRows, value)
}
