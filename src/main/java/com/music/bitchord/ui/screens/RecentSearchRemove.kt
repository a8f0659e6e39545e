/*
 * Binds a history entry to a remove callback, passing only its id.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchHistoryEntity

internal class RecentSearchRemove(val onRemove: (String) -> Unit, val entity: SearchHistoryEntity) : Function0<Unit> {
  override fun invoke() {
    onRemove(entity.id)
  }
}
