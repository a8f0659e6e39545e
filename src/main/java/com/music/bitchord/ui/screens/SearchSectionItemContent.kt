/*
 * Draws one row of a lazy search section by casting the item at the index to a search result. A
 * track becomes a song row, a browse entry becomes a browse row, and a top track draws nothing
 * here. The click, long-press and swipe handlers are small action objects held with remember, so
 * each instance survives recomposition until its inputs change. A divider follows every row except
 * the section's last.
 */
package com.music.bitchord.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.isSameTrackAs
import com.music.bitchord.ui.components.ROW_DIVIDER_INSET
import com.music.bitchord.ui.components.SongRow
import com.music.bitchord.ui.components.playingAccent

internal class SearchSectionItemContent(
    private val items: List<Any?>,
    private val currentSong: Song?,
    private val isPlaying: Boolean,
    private val onSongClick: (List<Song>, Int) -> Unit,
    private val tracks: List<Song>,
    private val onSongLongPress: (Song) -> Unit,
    private val onSongSwipe: (Song) -> Unit,
    private val onBrowseClick: (BrowseItem) -> Unit,
    private val onBrowseLongPress: ((BrowseItem) -> Unit)?,
    private val section: SearchSection,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a SearchResult.
        val row = items[index] as SearchResult
        when (row) {
            is SearchResult.TopTrack -> Unit
            is SearchResult.Track -> {
                val song = row.song
                // isCurrent marks the loaded track even while paused, and isPlayingThis also
                // requires playback to be active.
                val isCurrent = isSameTrackAs(row.song, currentSong)
                val isPlayingThis = isPlaying && isSameTrackAs(row.song, currentSong)
                val trackPlayingAccent = playingAccent
                // Keyed on the callback, the track list and the row, so the handler is rebuilt
                // only when one of these changes; the song's position in tracks is looked up at
                // click time.
                val onClickSong = remember(onSongClick, tracks, row) {
                    SongClickAction(onSongClick, tracks, row)
                }

                val onLongClickSong = remember(onSongLongPress, row) {
                    SongLongPressAction(onSongLongPress, row)
                }
                val onSwipeSong = remember(onSongSwipe, row) {
                    SongSwipeAction(onSongSwipe, row)
                }
                SongRow(
                    song = song,
                    onClick = onClickSong,
                    onLongClick = onLongClickSong,
                    onSwipeToAddToQueue = onSwipeSong,
                    isCurrentlyPlaying = isCurrent,
                    isPlaying = isPlayingThis,
                    playingAccentColor = trackPlayingAccent,
                    showBachataIcon = true,
                )
            }
            is SearchResult.Browse -> {
                val item = row.item

                val onClickBrowse = remember(onBrowseClick, row) {
                    BrowseClickAction(onBrowseClick, row)
                }
                // With no long-press callback the browse row gets null instead of a handler, so
                // remember runs only in the other branch.
                val onLongClickBrowse: (() -> Unit)? = if (onBrowseLongPress == null) {
                    null
                } else {

                    remember(onBrowseLongPress, row) {
                        BrowseLongPressAction(onBrowseLongPress, row)
                    }
                }
                BrowseRow(
                    item = item,
                    onClick = onClickBrowse,
                    onLongClick = onLongClickBrowse,
                )
            }
        }
        // With three rows lastIndex is 2, so indices 0 and 1 get a divider and index 2 does not.
        // The index is compared against section.rows, not items.
        if (index < section.rows.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                color = MaterialTheme.colorScheme.outline,
                thickness = 0.5.dp,
            )
        }
    }
}
