package com.music.bitchord.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.canvas.CanvasArtwork
import com.music.bitchord.data.model.Song
import com.music.bitchord.ui.player.CanvasVideoSpec
import com.music.bitchord.ui.player.LyricsRomanizationResult
import com.music.bitchord.ui.player.LyricsTranslationResult
import com.music.bitchord.ui.player.OutputFormatUi
import com.music.bitchord.ui.player.PartyUi
import com.music.bitchord.ui.player.PlayerHost
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.data.lyrics.LyricsTranslation
import com.music.valdetec.ui.player.AudioOutputDevice
import com.music.valdetec.ui.player.AudioOutputKind
import com.music.valdetec.ui.player.SystemVolume
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** The player's services on the desktop; installed by the app with [AppUi][com.music.bitchord.ui.AppUi]'s host. */
object DesktopPlayerHost : PlayerHost {
    init {
        LyricsTranslation.cacheDir = DesktopMediaCache.folder.parentFile
    }

    /** What the app tells the player's user: a short message, cleared a moment after it shows. */
    val messages = MutableStateFlow<String?>(null)
    /** The stages the sound goes through ([DesktopPlaybackEngine.pipeline]). */
    val pipeline = MutableStateFlow<List<String>>(emptyList())
    /** The dock's output menu is open. */
    val outputMenuOpen = mutableStateOf(false)
    /** Told when an output is picked from the dock's menu. */
    var onOutputPicked: () -> Unit = {}

    /** The app's one volume: the dock, the engine and the player's bar move together. */
    override val volume = object : SystemVolume {
        override val level = MutableStateFlow(1f)
        override fun set(level: Float) {
            this.level.value = level.coerceIn(0f, 1f)
        }
        override fun refresh() = Unit
    }
    override val settings = DesktopPlayerSettings
    override val party = MutableStateFlow(PartyUi())
    override val outputFormat = MutableStateFlow(OutputFormatUi())

    override fun cachedCanvas(song: Song): CanvasArtwork? = DesktopCanvasClient.cached(song)
    override suspend fun canvasFor(song: Song): CanvasArtwork? = withContext(Dispatchers.IO) { DesktopCanvasClient.lookup(song) }

    @Composable
    override fun CanvasVideo(spec: CanvasVideoSpec, modifier: Modifier) = CanvasVideoFrames(spec, modifier)

    /** The sung lines go to [LyricsTranslation]; the language it detects tells when they are already in the target. */
    override suspend fun translateLyrics(trackId: String, lines: List<LyricLine>, targetLanguageTag: String): LyricsTranslationResult {
        val sung = lines.filter { it.text.isNotBlank() }.map { it.text }
        val answer = LyricsTranslation.translate(trackId, sung, targetLanguageTag) ?: return LyricsTranslationResult.Unavailable
        if (answer.detectedLanguage == targetLanguageTag) return LyricsTranslationResult.SameLanguage(targetLanguageTag)
        return LyricsTranslationResult.Translated(lines.withTexts(answer.lines))
    }

    /** Lines whose romanization is their own text are already romanized. */
    override suspend fun romanizeLyrics(trackId: String, lines: List<LyricLine>, targetLanguageTag: String): LyricsRomanizationResult {
        val sung = lines.filter { it.text.isNotBlank() }.map { it.text }
        val answer = LyricsTranslation.romanize(trackId, sung, targetLanguageTag) ?: return LyricsRomanizationResult.Unavailable
        if (answer.lines == sung.map { it.trim() }) return LyricsRomanizationResult.AlreadyRomanized
        return LyricsRomanizationResult.Romanized(lines.withTexts(answer.lines))
    }

    /** Each sung line with the next of [texts], on its own times; its words and backing part were of the other text. */
    private fun List<LyricLine>.withTexts(texts: List<String>): List<LyricLine> {
        val next = texts.iterator()
        return map { if (it.text.isBlank()) it else it.copy(text = next.next(), isWordSynced = false, words = emptyList(), backing = null) }
    }

    override fun showMessage(message: String) {
        messages.value = message
    }

    /** The pipeline's stages and the output format, over the blurred player. */
    @Composable
    override fun AudioPipelineDialog(hazeState: HazeState, visible: Boolean, onDismiss: () -> Unit) {
        if (!visible) return
        val stages by pipeline.collectAsState()
        val format by outputFormat.collectAsState()
        Box(Modifier.fillMaxSize().hazeEffect(hazeState).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 460.dp).background(Color(0xEE1C1C1C), RoundedCornerShape(14.dp)).clickable {}.padding(22.dp)) {
                Text("Cadena de audio", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                stages.forEach { Text(it, color = desktopSecondary, modifier = Modifier.padding(top = 8.dp)) }
                Text(
                    "Salida: ${format.sampleRateHz ?: "?"} Hz, ${format.bitDepth ?: "?"} bits, ${format.device ?: "?"}",
                    color = Color.White, modifier = Modifier.padding(top = 12.dp),
                )
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Cerrar", color = wiwyOrange) }
            }
        }
    }

    @Composable
    override fun rememberRemoteArtworkUrl(song: Song?): String? = song?.thumbnailUrl

    /** [id] is the position in [rememberAudioOutputs]'s list: 0 (or null) the system's default. */
    override fun selectAudioOutput(id: Int?) {
        DesktopAudioDevices.select((listOf("") + DesktopAudioDevices.names()).getOrNull(id ?: 0) ?: "")
    }

    @Composable
    override fun rememberAudioOutputs(): List<AudioOutputDevice> {
        val selected by DesktopAudioDevices.selected.collectAsState()
        val names by produceState(emptyList<String>()) { value = withContext(Dispatchers.IO) { DesktopAudioDevices.names() } }
        return (listOf("") + names).mapIndexed { i, name ->
            AudioOutputDevice(i, name.ifEmpty { "Predeterminada del sistema" }, outputKind(name), name == selected)
        }
    }

    @Composable
    override fun rememberOutputPicker(onPicked: () -> Unit): () -> Unit = {
        onOutputPicked = onPicked
        outputMenuOpen.value = true
    }
}

/** The kind of output a device's name tells. */
internal fun outputKind(name: String): AudioOutputKind = name.lowercase().let {
    when {
        "usb" in it -> AudioOutputKind.USB
        "bluetooth" in it || "bluez" in it -> AudioOutputKind.BLUETOOTH
        "hdmi" in it -> AudioOutputKind.HDMI
        "headphone" in it || "headset" in it -> AudioOutputKind.WIRED
        else -> AudioOutputKind.OTHER
    }
}
