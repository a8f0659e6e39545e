/*
 * Binds a term to its click callback as a no-argument action.
 */
package com.music.bitchord.ui.screens

internal class SearchSuggestionClick(val onClick: (String) -> Unit, val term: String) : Function0<Unit> {
  override fun invoke() {
    onClick(term)
  }
}
