package com.music.bitchord.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.valdetec.data.lyrics.CharGrowth
import com.music.valdetec.data.lyrics.GrowingWord
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.playback.PlaybackPosition
import com.music.valdetec.ui.player.Alpha72Layer
import com.music.valdetec.ui.player.Alpha85Layer
import com.music.valdetec.ui.player.BackingDueCheck
import com.music.valdetec.ui.player.DragBrowseCollector
import com.music.valdetec.ui.player.GAP_DOT_GAP
import com.music.valdetec.ui.player.GAP_DOT_SIZE
import com.music.valdetec.ui.player.GapDotsDrawer
import com.music.valdetec.ui.player.GapFillProgress
import com.music.valdetec.ui.player.InstrumentalDescription
import com.music.valdetec.ui.player.LYRIC_EASING
import com.music.valdetec.ui.player.LyricClock
import com.music.valdetec.ui.player.LyricClockCollector
import com.music.valdetec.ui.player.LyricEntryLayer
import com.music.valdetec.ui.player.LyricTapAction
import com.music.valdetec.ui.player.LyricsItemKey
import com.music.valdetec.ui.player.LyricsItemContentType
import com.music.valdetec.ui.player.PickLineAction
import com.music.valdetec.ui.player.ScrollRun
import com.music.valdetec.ui.player.SubLyricsReveal
import com.music.valdetec.ui.player.SwellGraphicsLayer
import com.music.valdetec.ui.player.lyricsPanelPositive
import com.music.valdetec.ui.player.nanosToMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The lyrics' time: the player's position plus the user's offset, [clock] in ms, run on by [engine] while playing. */
@Stable
class LyricPlayhead internal constructor(internal val engine: LyricClock, val clock: MutableLongState)

/** Follows [position] with the lyrics offset added; [LyricsPanel] runs it on between the samples. */
@Composable
fun rememberLyricPlayhead(position: PlaybackPosition): LyricPlayhead {
    val offset by playerSettings.lyricsOffsetMs.collectAsState()
    val playhead = remember { LyricPlayhead(LyricClock(), mutableLongStateOf(0L)) }
    LaunchedEffect(position, offset) {
        snapshotFlow { position.positionMs + offset }.collect(LyricClockCollector(playhead.engine, playhead.clock))
    }
    return playhead
}

/** The player position that brings the lyrics to [lineTimeMs] under the user's offset. */
fun adjustedLyricsSeekTarget(lineTimeMs: Long, offsetMs: Int): Long = (lineTimeMs - offsetMs).coerceAtLeast(0L)

/** A row of the list: a lyric line, or an instrumental gap of at least [GAP_MS] between two. */
private sealed class LyricRow(val startMs: Long, val key: String) {
    class Line(val index: Int, val line: LyricLine) : LyricRow(line.timeMs, "line$index")
    class Gap(val line: LyricLine, val until: Long) : LyricRow(line.timeMs, "gap${line.timeMs}")
}

private const val GAP_MS = 800L

private fun rowsOf(lyrics: List<LyricLine>, synced: Boolean): List<LyricRow> = buildList {
    lyrics.forEachIndexed { i, line ->
        val start = if (i == 0) 0L else lyrics[i - 1].let { if (it.endMs > it.timeMs) it.endMs else line.timeMs }
        if (synced && line.timeMs - start >= GAP_MS) add(LyricRow.Gap(LyricLine(start, ""), line.timeMs))
        add(LyricRow.Line(i, line))
    }
}

private val lineStyle = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)

/**
 * The song's lines following [position]: the sung line swells and lights while the others dim (and blur with
 * lyricsBlur), the list scrolls to it in a staggered run unless browsed by drag, word-synced lines grow word by word,
 * gaps show three filling dots, backing lines come in 250 ms early and [subLines] reveal under their lines. A click
 * seeks to the line ([onSeek]), a long press picks it.
 */
@OptIn(ExperimentalFoundationApi::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun LyricsPanel(
    lyrics: List<LyricLine>,
    subLines: List<LyricLine>?,
    videoId: String,
    position: LyricPlayhead,
    available: Boolean,
    playing: Boolean,
    onSeek: (Long) -> Unit,
    interactive: Boolean,
    onLineTap: (Int) -> Unit,
    onLineLongPress: (Int) -> Unit,
    particleProgress: Float,
    modifier: Modifier = Modifier,
) {
    val clock = position.clock
    val blurOn by playerSettings.lyricsBlur.collectAsState()
    val synced = available && lyrics.any { it.timeMs > 0 }
    val rows = remember(lyrics, synced) { rowsOf(lyrics, synced) }
    val active by remember(rows, synced) { derivedStateOf { if (synced) rows.indexOfLast { it.startMs <= clock.longValue } else -1 } }
    val list = rememberLazyListState()
    val browsing = remember(videoId) { mutableStateOf(false) }
    val run = remember { mutableStateOf(ScrollRun(0, 0f, 1)) }
    val since = remember { mutableFloatStateOf(0f) }
    val runs = remember { mutableIntStateOf(0) }
    val revealProgress = animateFloatAsState(if (subLines != null) 1f else 0f, tween(600))
    val reveal = SubLyricsReveal(revealProgress, rememberUpdatedState(subLines))

    // Between the player's samples the playhead runs on in real time, about thirty times a second.
    LaunchedEffect(playing, position) {
        if (playing) withContext(Dispatchers.Default) {
            while (true) {
                delay(33)
                clock.longValue = position.engine.at(nanosToMs(System.nanoTime()))
            }
        }
    }
    LaunchedEffect(list, browsing) { list.interactionSource.interactions.collect(DragBrowseCollector(browsing)) }
    // A drag browses the lyrics for a while; then they follow the song again.
    LaunchedEffect(browsing.value) {
        if (browsing.value) {
            delay(5_000)
            browsing.value = false
        }
    }
    LaunchedEffect(active, browsing.value) {
        if (active < 0 || browsing.value) return@LaunchedEffect
        snapshotFlow { list.layoutInfo.totalItemsCount }.first(lyricsPanelPositive)
        val top = list.layoutInfo.viewportEndOffset / 3
        val item = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == active }
        if (item == null) {
            list.scrollToItem(active, -top)
            return@LaunchedEffect
        }
        val next = ScrollRun(++runs.intValue, (item.offset - top).toFloat(), 520)
        run.value = next
        launch { animate(0f, next.spanMs, animationSpec = tween(next.spanMs.toInt(), easing = LinearEasing)) { v, _ -> since.floatValue = v } }
        list.animateScrollBy(next.delta, tween(next.durationMs, easing = LYRIC_EASING))
    }

    LazyColumn(
        modifier.graphicsLayer { alpha = 0.55f + 0.45f * particleProgress },
        state = list,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 120.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        items(rows.size, key = LyricsItemKey({ _, row -> (row as LyricRow).key }, rows), contentType = LyricsItemContentType(rows)) { i ->
            val row = rows[i]
            val isActive = i == active
            val distance = if (active < 0) 0 else i - active
            val scale = animateFloatAsState(if (isActive || !synced) 1f else 0.94f, tween(400))
            val lineAlpha = animateFloatAsState(if (isActive || !synced) 1f else 0.38f, tween(400))
            // Lines below the sung one trail the scroll a little more each.
            val stagger = distance.coerceIn(0, 6) * 15f
            val entry = Modifier.graphicsLayer(LyricEntryLayer(false, stagger, since, scale, lineAlpha, run))
                .then(if (blurOn && synced && !browsing.value && !isActive) Modifier.blur((minOf(kotlin.math.abs(distance), 4) * 0.8f).dp) else Modifier)
            when (row) {
                is LyricRow.Gap -> {
                    val gapFill = remember(row) { derivedStateOf(GapFillProgress(clock, row.line, row.until)) }
                    val swell = animateFloatAsState(if (isActive) 1f else 0f, tween(450))
                    Box(
                        Modifier.width(GAP_DOT_SIZE * 3 + GAP_DOT_GAP * 2).height(GAP_DOT_SIZE * 2)
                            .graphicsLayer(SwellGraphicsLayer(swell, lineAlpha))
                            .semantics(properties = InstrumentalDescription("Instrumental"))
                            .drawBehind(GapDotsDrawer(row.until, row.line, gapFill, clock)),
                    )
                }
                is LyricRow.Line -> Column(
                    entry.fillMaxWidth().semantics { selected = isActive }.combinedClickable(
                        enabled = interactive && synced,
                        // Line picking belongs to the share sheet, which stays off: a click seeks.
                        onClick = LyricTapAction(false, onLineTap, row.index, { browsing.value = false; onSeek(it) }, row.line),
                        onLongClick = PickLineAction(onLineLongPress, row.index),
                    ),
                ) {
                    val line = row.line
                    if (isActive && line.isWordSynced) SungLine(line, clock) else Text(line.text, style = lineStyle)
                    line.backing?.let { backing ->
                        val due by remember(backing) { derivedStateOf(BackingDueCheck(clock, backing)) }
                        AnimatedVisibility(due) {
                            Text(backing.text, Modifier.graphicsLayer(Alpha72Layer), style = lineStyle.copy(fontSize = 17.sp))
                        }
                    }
                    reveal.lines?.getOrNull(row.index)?.let { sub ->
                        Text(
                            sub.text, Modifier.padding(top = 4.dp).graphicsLayer(Alpha85Layer).graphicsLayer { alpha = reveal.progress.value },
                            style = lineStyle.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium),
                        )
                    }
                }
            }
        }
    }
}

/** The sung word-synced line: each letter grows, lifts and glows as its word is sung. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun SungLine(line: LyricLine, clock: MutableLongState) {
    val words = remember(line) { line.words.mapIndexed(::GrowingWord) }
    FlowRow(Modifier.clearAndSetSemantics { text = AnnotatedString(line.text) }) {
        line.words.forEachIndexed { w, word ->
            Row {
                word.text.forEachIndexed { c, char ->
                    val growth = remember { CharGrowth() }
                    Text(
                        char.toString(),
                        Modifier.drawBehind {
                            words[w].sampleInto(c, clock.longValue, growth)
                            if (growth.bloom > 0f) drawCircle(Color.White.copy(alpha = 0.16f * growth.bloom), size.height * 0.55f, Offset(size.width / 2, size.height / 2))
                        }.graphicsLayer {
                            val now = clock.longValue
                            words[w].sampleInto(c, now, growth)
                            scaleX = growth.scale
                            scaleY = growth.scale
                            translationX = growth.shift * size.width
                            translationY = (1f - growth.rise) * 3.dp.toPx()
                            alpha = if (now >= words[w].startMs) 1f else 0.45f
                        },
                        style = lineStyle,
                    )
                }
            }
        }
    }
}
