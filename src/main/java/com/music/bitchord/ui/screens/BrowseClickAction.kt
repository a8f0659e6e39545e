/*
 * Turns a browse search row into a no-argument click handler; invoking it on a non-Browse row
 * throws a cast exception.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.SearchResult

internal class BrowseClickAction(
    private val onBrowseClick: (BrowseItem) -> Unit,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onBrowseClick((row as SearchResult.Browse).item)
    }
}
