/*
 * Captures a history entry with its click callback; invoking passes the whole entry.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchHistoryEntity

internal class RecentSearchClick(val onClick: (SearchHistoryEntity) -> Unit, val entity:
    SearchHistoryEntity) : Function0<Unit> {
  override fun invoke() {
    onClick(entity)
  }
}
