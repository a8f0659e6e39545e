/*
 * Draws one column of the artist's top songs inside a lazy list item. Each item index selects a
 * column that was grouped in advance. Each song in that column becomes a compact track row.
 * Clicking a row plays the whole top list, starting at that song's original position rather than
 * its place in the column. The menu button passes the song on to onOpenMenu.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.screens.CompactTrackRow

internal class DesktopArtistItemContent(
    private val items: List<List<IndexedValue<Song>>>,
    private val columnWidth: Dp,
    private val onPlaySongs: (List<Song>, Int) -> Unit,
    private val top: List<Song>,
    private val onOpenMenu: (Song) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            // The index must be a valid position in items, or this throws. Each inner list fills
            // exactly one column.
            val column = items[index]
            // The fixed width keeps columns lined up, and top alignment keeps short columns flush
            // with full ones.
            Column(
                modifier = Modifier.width(columnWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each entry carries its position within the full top-songs list.
                column.forEach { (trackIndex, song) ->
                    CompactTrackRow(
                        title = song.title,
                        artist = song.artist,
                        thumbnailUrl = song.thumbnailUrl,
                        onClick = { onPlaySongs(top, trackIndex) },
                        onMenuClick = { onOpenMenu(song) },
                    )
                }
            }
        }
    }
}
