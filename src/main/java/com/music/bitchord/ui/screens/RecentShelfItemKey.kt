/*
 * Converts a per-item key function into a per-index one by looking up each item.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

private class RecentShelfItemKey(
    private val key: (ShelfItem) -> Any,
    private val items: List<ShelfItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
