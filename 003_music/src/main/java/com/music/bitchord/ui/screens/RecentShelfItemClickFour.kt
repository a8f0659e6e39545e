package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.ShelfItem

/**
 * Handler for one recent-shelf item; passes that item to onItemClick.
 */
private class RecentShelfItemClickFour(
    private val onItemClick: (ShelfItem) -> Unit,
    private val item: ShelfItem,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
