/*
 * Passes a Browse result's item to the click callback; other result types make the cast throw.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.SearchResult

internal class TypeaheadBrowseClick(val onBrowseClick: (BrowseItem) -> Unit, val result: SearchResult) : Function0<Unit> {
  override fun invoke() {
    onBrowseClick((result as SearchResult.Browse).item)
  }
}
