package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/** Tap handler for recent-shelf items — dispatches the item back to the screen. */
internal class RecentShelfItemClick(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    /**
     * Always passes the item given at construction, not one looked up later.
     */
    override fun invoke() {
        onItemClick(item)
    }
}
