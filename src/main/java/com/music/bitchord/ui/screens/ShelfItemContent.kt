/*
 * Builds an index-based composable item renderer that draws one ShelfCard for the shelf item at
 * that index, marking it current when matchesCurrentlyPlaying holds for the current song.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song

internal fun shelfItemContent(
    items: List<ShelfItem>,
    onItemClick: (ShelfItem) -> Unit,
    onItemLongPress: ((ShelfItem) -> Unit)?,
    currentSong: Song?,
    isPlaying: Boolean,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val item = items[index]
    ShelfCard(
        item = item,
        onClick = remember(onItemClick, item) { { onItemClick(item) } },
        onLongPress = onItemLongPress?.let { remember(it, item) { { it(item) } } },
        isCurrentSong = item.matchesCurrentlyPlaying(currentSong),
        isPlaying = item.matchesCurrentlyPlaying(currentSong) && isPlaying,
    )
}
