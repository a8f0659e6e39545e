package com.music.bitchord.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.LyricsProviderState
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.player.Alpha61Layer
import com.music.valdetec.ui.player.TranslationParticle
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import kotlin.random.Random

/**
 * The lyrics pane beside the player: a header with the status, the romanization and translation toggles and the
 * providers' button, over the lines ([content]) or, with none, [placeholderText].
 */
@Composable
fun LandscapeLyricsPane(
    hasLyrics: Boolean,
    placeholderText: String,
    status: String,
    onRequestOpenProviders: () -> Unit,
    romanizationButton: @Composable () -> Unit,
    translationButton: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Letra", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(10.dp))
            if (hasLyrics) Text(status, Modifier.weight(1f), color = Color(0xFFBDBDBD), style = MaterialTheme.typography.labelSmall)
            else Spacer(Modifier.weight(1f))
            romanizationButton()
            translationButton()
            IconButton(onClick = onRequestOpenProviders) { Icon(Icons.Rounded.Tune, "Fuentes de letra", tint = Color.White) }
        }
        if (hasLyrics) content(Modifier.weight(1f).fillMaxWidth())
        else Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(placeholderText, Modifier.graphicsLayer(Alpha61Layer), color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Each change of [state] (a translation or romanization shown) sends a drift of particles over the lines while
 * [content] fades them in with its progress; none with [reduceMotion].
 */
@Composable
fun LyricsTranslationMotion(state: Int, reduceMotion: Boolean, modifier: Modifier = Modifier, content: @Composable (Float) -> Unit) {
    val progress = remember { Animatable(1f) }
    LaunchedEffect(state) {
        if (state == 0 || reduceMotion) return@LaunchedEffect
        progress.snapTo(0f)
        progress.animateTo(1f, tween(900))
    }
    val particles = remember(state) {
        List(16) {
            TranslationParticle(
                Offset(Random.nextFloat(), Random.nextFloat()), Offset(Random.nextFloat() * 40f - 20f, -30f - Random.nextFloat() * 50f),
                2f + Random.nextFloat() * 3f, Random.nextFloat() * 0.4f,
            )
        }
    }
    Box(
        modifier.drawWithContent {
            drawContent()
            val p = progress.value
            if (p < 1f) particles.forEach {
                val t = ((p - it.delay) / (1f - it.delay)).coerceIn(0f, 1f)
                val at = Offset(it.anchor.x * size.width, it.anchor.y * size.height) + it.drift * t
                drawCircle(Color.White.copy(alpha = 0.7f * (1f - t) * if (t > 0f) 1f else 0f), it.radius, at)
            }
        },
    ) { content(progress.value) }
}

@Composable
private fun ToggleButton(description: String, state: LyricsTranslationUiState, showing: Boolean, hasLyrics: Boolean, onToggle: () -> Unit, icon: @Composable (Color) -> Unit) {
    // Accent while shown; grey once the lyrics proved not to need it.
    val tint = when {
        showing -> PlayerAccent
        state == LyricsTranslationUiState.SameLanguage -> Color(0xFF757575)
        else -> Color.White
    }
    IconButton(onClick = onToggle, Modifier.semantics { contentDescription = description }, enabled = hasLyrics) {
        Box(Modifier.graphicsLayer { alpha = if (hasLyrics) 1f else 0.4f }) { icon(tint) }
    }
}

/** Shows the lines romanized, or the original again. */
@Composable
fun RomanizationToggleButton(state: LyricsTranslationUiState, showing: Boolean, hasLyrics: Boolean, onToggle: () -> Unit) =
    ToggleButton("Romanizar letra", state, showing, hasLyrics, onToggle) { tint -> Text("Aa", color = tint, fontWeight = FontWeight.Bold) }

/** Shows the translation under the lines, or hides it. */
@Composable
fun TranslationToggleButton(state: LyricsTranslationUiState, showing: Boolean, hasLyrics: Boolean, onToggle: () -> Unit) =
    ToggleButton("Traducir letra", state, showing, hasLyrics, onToggle) { tint -> Icon(Icons.Rounded.Translate, null, tint = tint) }

/**
 * The sources in the saved order, each with what it gives, whether it has the song and a mark on the one shown; a
 * click reloads the lyrics from that source alone. It opens the offset sheet. Over the lyrics, blurred through
 * [hazeState].
 */
@Composable
fun LyricsProviderSheet(
    hazeState: HazeState,
    lyricsSource: LyricsSource?,
    providerStates: Map<LyricsSource, LyricsProviderState>,
    onReload: (LyricsSource) -> Unit,
    onDismiss: () -> Unit,
) {
    val order by playerSettings.lyricsSourceOrder.collectAsState()
    var offsetOpen by remember { mutableStateOf(false) }
    SheetScrim(onDismiss) {
        Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).hazeEffect(hazeState).padding(vertical = 12.dp)) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Fuentes de letra", Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { offsetOpen = true }) { Text("Sincronización") }
            }
            LazyColumn {
                items(LyricsSource.ordered(order)) { source ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onReload(source); onDismiss() }.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(source.label + if (source.wordSynced) "  · palabra a palabra" else "", color = Color.White)
                            Text(source.detail, color = Color(0xFFBDBDBD), style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            when (providerStates[source]) {
                                LyricsProviderState.FETCHING -> "Buscando…"
                                LyricsProviderState.FOUND -> "Encontrada"
                                LyricsProviderState.NOT_FOUND -> "No encontrada"
                                else -> "Sin buscar"
                            },
                            Modifier.padding(horizontal = 8.dp), color = Color(0xFFBDBDBD), style = MaterialTheme.typography.labelSmall,
                        )
                        if (source == lyricsSource) Icon(Icons.Rounded.Check, "En uso", tint = PlayerAccent)
                        else Spacer(Modifier.size(24.dp))
                    }
                }
            }
        }
    }
    if (offsetOpen) LyricsOffsetSheet(hazeState) { offsetOpen = false }
}

/** Steps the lyrics offset by half a second either way; dragged down past a quarter of its height, it closes. */
@Composable
fun LyricsOffsetSheet(hazeState: HazeState, onDismiss: () -> Unit) {
    val offset by playerSettings.lyricsOffsetMs.collectAsState()
    val height = remember { mutableIntStateOf(0) }
    val drag = remember { mutableFloatStateOf(0f) }
    SheetScrim(onDismiss) {
        Column(
            Modifier.fillMaxWidth().onSizeChanged { height.intValue = it.height }.graphicsLayer { translationY = drag.floatValue }
                .hazeEffect(hazeState).pointerInput(Unit, LyricsOffsetSheetDragHandler(onDismiss, height, drag)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.width(36.dp).height(4.dp).background(Color(0xFF757575), RoundedCornerShape(2.dp)))
            Text("Sincronización de la letra", Modifier.padding(top = 12.dp), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                IconButton(onClick = { playerSettings.setLyricsOffsetMs(offset - 500) }) { Icon(Icons.Rounded.Remove, "Retrasar letra", tint = Color.White) }
                Text("%+.1f s".format(java.util.Locale.ROOT, offset / 1000f), color = Color.White, style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = { playerSettings.setLyricsOffsetMs(offset + 500) }) { Icon(Icons.Rounded.Add, "Adelantar letra", tint = Color.White) }
            }
        }
    }
}

/** A sheet at the bottom over a scrim that closes it on a click outside. */
@Composable
private fun SheetScrim(onDismiss: () -> Unit, sheet: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable(MutableInteractionSource(), null, onClick = onDismiss)) {
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(MutableInteractionSource(), null) {},
        ) { sheet() }
    }
}
