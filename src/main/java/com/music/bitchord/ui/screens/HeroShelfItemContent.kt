/*
 * Adapts a fixed list of shelf items into a per-index composable body, binding each index to a
 * HeroCard with click, long-press, width and playback flags drawn from the shared constructor
 * state.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song

/** Renders a [HeroCard] for each item, highlighting the item matching [currentSong]. */
internal class HeroShelfItemContent(
    private val items: List<ShelfItem>,
    private val onItemClick: (ShelfItem) -> Unit,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
    private val cardWidth: Dp,
    private val currentSong: Song?,
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // The long-press callback stays null when no handler is given; a matching item while
        // paused gets isCurrentlyPlaying true but isPlaying false.
        HeroCard(
            item = item,
            onClick = { onItemClick(item) },
            onLongPress = onItemLongPress?.let { it to item }?.let { (handler, it) -> { handler(it) } },
            modifier = Modifier.width(cardWidth),
            isCurrentlyPlaying = item.matchesCurrentlyPlaying(currentSong),
            isPlaying = item.matchesCurrentlyPlaying(currentSong) && isPlaying,
        )
    }
}
