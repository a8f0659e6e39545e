/*
 * Binds a term to its fill callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class SearchSuggestionFill(val onFill: (String) -> Unit, val term: String) : Function0<Unit> {
  override fun invoke() {
    onFill(term)
  }
}
