/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

private fun contentType(items: List<ShelfItem>, contentType: (ShelfItem) -> Any?) =
    { index: Int -> contentType(items[index]) }
