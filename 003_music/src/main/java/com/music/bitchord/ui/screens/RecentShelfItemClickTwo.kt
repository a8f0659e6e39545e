package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/** Long-press handler for recent-shelf items — dispatches the item to the given callback. */
private class RecentShelfItemClickTwo(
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
