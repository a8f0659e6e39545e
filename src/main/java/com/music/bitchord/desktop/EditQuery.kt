/*
 * Bundles five search state holders into a (String) -> Unit callback that forwards them and the
 * new text to editQuery.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.SearchResult

internal class EditQuery(
    private val query: MutableState<String>,
    private val searchTyping: MutableState<Boolean>,
    private val searchCommitted: MutableState<Boolean>,
    private val searchRows: MutableState<List<SearchResult>>,
    private val searchError: MutableState<String?>
) : (String) -> Unit {
    /**
     * The holders are passed rather than their values, so editQuery works on the current state.
     */
    override fun invoke(text: String) {
        editQuery(
            query, searchTyping, searchCommitted, searchRows,
            searchError, text
        ) }
}
