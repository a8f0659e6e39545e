package com.music.bitchord.ui.replay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * A Replay card, drawn like a credit card: the figure's [label], its [value] and [detail] over the [artworkUrl],
 * and at the foot the [holder] and [memberSince]. A click calls [onOpen].
 */
@Composable
fun ReplayCreditCard(
    label: String,
    value: String,
    detail: String,
    artworkUrl: String?,
    holder: String,
    memberSince: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.height(180.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF3A2A1A)).clickable(onClick = onOpen)) {
        AsyncImage(artworkUrl, contentDescription = null, contentScale = ContentScale.Crop, alpha = 0.35f, modifier = Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(label, color = Color(0xFFFFB36B), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(value, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(detail, color = Color(0xFFE0E0E0), fontSize = 13.sp)
            }
            Column(horizontalAlignment = Alignment.Start) {
                Text(holder, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(memberSince, color = Color(0xFFBDBDBD), fontSize = 11.sp)
            }
        }
    }
}
