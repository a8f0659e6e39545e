/*
 * Draws one row for a group of songs: a circular thumbnail from the group's first song, the group
 * name, a song count and an open icon. The class holds the group list and the click callback. Its
 * invoke takes a lazy item scope and an index, and tapping the row hands the whole map entry back
 * to the callback.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.icons.BitChordIcons

internal class DesktopLibraryGroupItem(
    private val groups: List<Map.Entry<String, List<Song>>>,
    private val onGroupClick: (Map.Entry<String, List<Song>>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until groups.size, or List.get throws IndexOutOfBoundsException.
        val group = groups[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onGroupClick(group) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A group whose song list is empty passes null as the thumbnail URL.
            DesktopArtwork(
                group.value.firstOrNull()?.thumbnailUrl,
                Modifier
                    .size(54.dp)
                    .clip(CircleShape),
            )
            Spacer(Modifier.width(12.dp))
            // With weight(1f), the Row measures the artwork, spacer and icon first and gives this
            // column the space that is left. Long group names are then cut off with an ellipsis
            // instead of pushing the icon off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    group.key,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count is the size of the group's list, so a key holding three songs shows "3
                // songs".
                Text(
                    "${group.value.size} songs",
                    color = desktopSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(BitChordIcons.play, DesktopStrings.get("open", "Abrir"), tint = desktopSecondary)
        }
    }
}
