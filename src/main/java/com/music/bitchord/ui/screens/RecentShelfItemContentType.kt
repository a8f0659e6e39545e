/*
 * Converts a per-item content-type function into a per-index one by looking up each item.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

private class RecentShelfItemContentType(
    private val contentType: (ShelfItem) -> Any?,
    private val items: List<ShelfItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
