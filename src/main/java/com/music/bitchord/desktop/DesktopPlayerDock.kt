/*
 * Draws the playback bar from state the caller passes in and reports clicks, seeks and toggles
 * back through callbacks. Volume and the repeat mode are the only values the dock writes itself,
 * through their MutableState. The seek bar keeps a local drag value, so the thumb follows the
 * pointer and seeks only when released. The output menu's open flag is
 * DesktopPlayerHost.outputMenuOpen, so the host's output picker opens this same menu, and each
 * pick is reported back through DesktopPlayerHost.onOutputPicked.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.Song
import com.music.valdetec.playback.PlaybackPosition

/**
 * The player dock under the pages: the song, the transport buttons over the seek bar, then shuffle, repeat,
 * the sleep timer, the audio output and the volume. [message] shows in place of the artist while it lasts; a click on the
 * artwork or the title opens the player ([onOpenPlayer]).
 */
@Composable
internal fun PlayerDock(
    song: Song,
    playback: DesktopPlaybackState,
    position: PlaybackPosition,
    message: String?,
    volume: MutableState<Float>,
    shuffle: Boolean,
    repeatMode: MutableState<DesktopRepeatMode>,
    sleepTimer: String?,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onShuffle: (Boolean) -> Unit,
    onSleepTimer: () -> Unit,
    onOpenPlayer: () -> Unit,
) {
    // Weights 1, 1.3 and 1 give the middle controls a little more width than the song info on the
    // left or the output and volume group on the right.
    Row(Modifier.fillMaxWidth().height(78.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The artwork and the text column each carry the same click, so either one opens the
            // player.
            DesktopArtwork(song.thumbnailUrl, Modifier.size(52.dp).clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Abrir reproductor", onClick = onOpenPlayer))
            Column(Modifier.padding(start = 12.dp).clickable(onClickLabel = "Abrir reproductor", onClick = onOpenPlayer)) {
                Text(song.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While a message is set it replaces the artist and turns orange; when it becomes
                // null the artist comes back in the secondary colour.
                Text(
                    message ?: song.artist, color = if (message != null) wiwyOrange else desktopSecondary,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(Modifier.weight(1.3f), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dock keeps no shuffle state of its own: it asks for the opposite of the
                // shuffle value it was given.
                IconButton(onClick = { onShuffle(!shuffle) }) {
                    Icon(Icons.Rounded.Shuffle, "Aleatorio", Modifier.size(20.dp), tint = if (shuffle) wiwyOrange else desktopSecondary)
                }
                IconButton(onClick = onPrevious) { Icon(Icons.Rounded.FastRewind, "Anterior", Modifier.size(21.dp), tint = Color.White) }
                IconButton(onClick = onPlayPause) {
                    Icon(
                        if (playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (playback.isPlaying) "Pausar" else "Reproducir", Modifier.size(32.dp), tint = Color.White,
                    )
                }
                IconButton(onClick = onNext, content = DesktopAppLambdas.nextIcon)
                // Steps through the entries at ordinals 0, 1 and 2 in order, wrapping from 2 back
                // to 0; for example, ordinal 1 goes to (1 + 1) % 3 = 2.
                IconButton(onClick = { repeatMode.value = DesktopRepeatMode.entries[(repeatMode.value.ordinal + 1) % 3] }) {
                    // The RepeatOne icon shows only for ONE, and any mode other than OFF is tinted
                    // orange.
                    Icon(
                        if (repeatMode.value == DesktopRepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat, "Repetir",
                        Modifier.size(20.dp), tint = if (repeatMode.value == DesktopRepeatMode.OFF) desktopSecondary else wiwyOrange,
                    )
                }
            }
            // The length comes from the playback state, while the moving position arrives
            // separately, so position updates don't depend on the rest of the playback state
            // changing.
            SeekBar(playback.durationMs, position, onSeek)
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The remaining-time text shows only while a timer is set, and the moon icon below is
            // tinted orange under the same condition.
            if (sleepTimer != null) Text(sleepTimer, color = wiwyOrange, style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = onSleepTimer) {
                Icon(Icons.Rounded.Bedtime, "Temporizador", Modifier.size(19.dp), tint = if (sleepTimer != null) wiwyOrange else desktopSecondary)
            }
            AudioOutputButton()
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, "Volumen", Modifier.padding(start = 4.dp).size(19.dp), tint = desktopSecondary)
            // Each slider value is written straight into volume, so everything reading that state
            // follows it at once; the empty last lambda means nothing extra happens on release.
            DesktopBareSlider(volume.value, { volume.value = it }, Modifier.width(110.dp), 0f..1f, 0, {})
        }
    }
}

/** Elapsed time, the bar, the length; dragging shows where it goes and seeks when let go. */
@Composable
private fun SeekBar(durationMs: Long, position: PlaybackPosition, onSeek: (Long) -> Unit) {
    // Null while no drag is in progress; during a drag it holds the thumb position in
    // milliseconds.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // At least 1, so a duration of 0 still gives the slider a range of 0..1 instead of an empty
    // one.
    val length = durationMs.coerceAtLeast(1).toFloat()
    // During a drag the thumb follows the pointer; otherwise it shows the playback position
    // clamped to the range, so 5000 ms with a duration of 0 shows 1.
    val shown = dragged ?: position.positionMs.toFloat().coerceIn(0f, length)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(clock(shown.toLong()), color = desktopSecondary, style = MaterialTheme.typography.labelSmall)
        // On release it seeks to the dragged value truncated to whole milliseconds, then clears it
        // so the live position shows again; a release without a drag seeks nothing.
        DesktopBareSlider(
            shown, { dragged = it }, Modifier.weight(1f).height(20.dp).padding(horizontal = 8.dp), 0f..length, 0,
            { dragged?.let { onSeek(it.toLong()) }; dragged = null },
        )
        // Uses the raw duration, not the clamped length, so a duration of 0 reads 0:00.
        Text(clock(durationMs), color = desktopSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** The headphones button: a menu of the sound outputs, the system's default first. */
@Composable
private fun AudioOutputButton() {
    // Delegates to the host's shared state, so setting open here and the host's picker both act on
    // the same flag.
    var open by DesktopPlayerHost.outputMenuOpen
    val selected by DesktopAudioDevices.selected.collectAsState()
    Box {
        IconButton(onClick = { open = true }, content = DesktopAppLambdas.audioOutputIcon)
        // The entry with the empty name comes first and is labelled as the system default; an
        // entry is highlighted when its name equals the selected one.
        DropdownMenu(open, { open = false }) {
            (listOf("") + DesktopAudioDevices.names()).forEach { name ->
                DropdownMenuItem(
                    text = { Text(name.ifEmpty { "Predeterminada del sistema" }, color = if (name == selected) wiwyOrange else Color.Unspecified) },
                    onClick = { DesktopAudioDevices.select(name); open = false; DesktopPlayerHost.onOutputPicked() },
                )
            }
        }
    }
}

/**
 * Whole seconds split into minutes and zero-padded seconds with no hour field, so 125000 ms gives
 * "2:05" and 3723000 ms gives "62:03".
 */
private fun clock(ms: Long): String = (ms / 1000).let { "${it / 60}:${(it % 60).toString().padStart(2, '0')}" }
