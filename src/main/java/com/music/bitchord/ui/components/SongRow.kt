package com.music.bitchord.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.music.bitchord.data.model.Song

/** Where a row's divider starts: past the artwork. */
val ROW_DIVIDER_INSET = 76.dp

/** The colour of the song that plays. */
val playingAccent: Color @Composable get() = Color(0xFFFF7A00)

/**
 * A song of a list: artwork, title and artist. A click plays it, a long or right click opens its menu;
 * the current song's title takes [playingAccentColor]. Desktop rows have no swipe, so [onSwipeToAddToQueue]
 * and the bachata mark wait for the phone layout.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongRow(
    song: Song,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSwipeToAddToQueue: () -> Unit,
    isCurrentlyPlaying: Boolean,
    isPlaying: Boolean,
    playingAccentColor: Color,
    showBachataIcon: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .contextClick(onLongClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        AsyncImage(
            song.thumbnailUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF262626)),
        )
        Column(Modifier.weight(1f)) {
            Text(
                song.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp,
                color = if (isCurrentlyPlaying) playingAccentColor else Color.White,
            )
            Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, color = Color(0xFFA7A7A7))
        }
        if (isPlaying) Text("♪", color = playingAccentColor)
    }
}
