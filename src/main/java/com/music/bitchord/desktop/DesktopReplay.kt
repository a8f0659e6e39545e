/*
 * Draws the Replay listening summary in two places: a row of cards at the top of history, and a
 * full-page view with a period picker, the same cards and a ranked chart of songs. Both read a
 * DesktopReplaySummary handed in by the caller and close the view through DesktopOverlays.
 * Choosing a period only writes the shared period state. Chart rows pass the whole list of top
 * songs to onPlaySongs.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.bitchord.data.model.Song

/**
 * Keys each card by its label; the cast fails on any item that is not a DesktopReplayHeroCard.
 */
private val replayCardKey: (Any?) -> Any = { (it as DesktopReplayHeroCard).label }
/**
 * Every card has one content type, so the row can reuse any card's slot for another.
 */
private val replayCardType: (Any?) -> Any? = { "replay-card" }

/** History's first row: the Replay cards, which open the Replay view. */
@Composable
internal fun ReplayCards(replaySummary: MutableState<DesktopReplaySummary?>, replayHolder: String, overlays: DesktopOverlays) {
    // While there is no summary yet, nothing is drawn.
    val cards = replaySummary.value?.cards ?: return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(bottom = 12.dp)) {
        // Each item gets the whole card list and its own index, plus the summary state itself.
        items(cards.size, DesktopReplayItemKey(replayCardKey, cards), DesktopReplayItemContentType(replayCardType, cards)) {
            ReplayHeroItem(cards, it, replayHolder, replaySummary, overlays)
        }
    }
}

/** Replay over the page: a period to choose, the cards, and the chart, whose rows play the top songs from theirs. */
@Composable
internal fun ReplayOverlay(
    summary: DesktopReplaySummary?,
    period: MutableState<DesktopReplayPeriod>,
    holder: String,
    overlays: DesktopOverlays,
    onPlaySongs: (List<Song>, Int) -> Unit,
) {
    val rows = summary?.rows.orEmpty()
    // This list is rebuilt only when rows changes, so every chart row's click shares one list of
    // songs in row order.
    val top = remember(rows) { rows.map { it.song } }
    LazyColumn(Modifier.fillMaxSize().background(desktopPanel), contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Replay", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { overlays.setReplay(false) }) { Icon(Icons.Rounded.Close, contentDescription = "Cerrar", tint = Color.White) }
            }
            Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per period, selected when it equals the state; a click only
                // sets the state.
                DesktopReplayPeriod.entries.forEach { p -> FilterChip(period.value == p, { period.value = p }, { Text(p.label) }) }
            }
        }
        // Before a summary exists the page shows only the header: no cards, no empty message and
        // no rows.
        if (summary != null) item {
            // The card content is remembered per summary and holder, so it is made again only when
            // either of them changes.
            val content = remember(summary, holder) { DesktopReplayItemContent(summary.cards, holder, summary) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(bottom = 16.dp)) {
                items(summary.cards.size, DesktopReplayItemKey(replayCardKey, summary.cards), DesktopReplayItemContentType(replayCardType, summary.cards)) {
                    // Runs the content with the lazy item scope as receiver and the card's index.
                    content.invoke(this, it)
                }
            }
        }
        if (summary != null && rows.isEmpty()) item { Text("Todavía no hay reproducciones en este periodo", color = desktopSecondary) }
        // Rows are keyed by video id, and lazy lists need distinct keys, so a song may appear in
        // at most one row.
        items(rows, key = { it.song.videoId }) { row ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable(onClick = DesktopChartRowClick({ onPlaySongs(top, it) }, row)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The rank shown comes from the row, not from its place in the list.
                Text("${row.rank}", color = desktopSecondary, fontSize = 16.sp, modifier = Modifier.width(28.dp))
                DesktopArtwork(row.song.thumbnailUrl, Modifier.size(44.dp).clip(RoundedCornerShape(4.dp)))
                Column(Modifier.weight(1f)) {
                    Text(row.song.title, color = Color.White, fontSize = 15.sp)
                    Text(row.song.artist, color = desktopSecondary, fontSize = 13.sp)
                }
                Text("${row.plays} reproducciones · ${row.minutes} min", color = desktopSecondary, fontSize = 13.sp)
            }
        }
    }
}
