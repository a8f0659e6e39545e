package com.music.bitchord.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.music.bitchord.data.canvas.CanvasArtwork
import com.music.bitchord.data.model.Song
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.ui.player.AudioOutputDevice
import com.music.valdetec.ui.player.SystemVolume
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract between the player UI and the platform host that provides its services.
 *
 * Optional capabilities have no-op defaults, so a host wires only the ones it actually has.
 */
interface PlayerHost {
    /** System volume control. */
    val volume: SystemVolume
    /** Persisted player settings. */
    val settings: PlayerSettingsSource

    /**
     * This lookup does not suspend, so it can be called outside a coroutine; canvasFor is the
     * suspending counterpart. Either may return null when no canvas is available for the song.
     */
    fun cachedCanvas(song: Song): CanvasArtwork?
    suspend fun canvasFor(song: Song): CanvasArtwork?

    /** Renders a canvas video. */
    @Composable fun CanvasVideo(spec: CanvasVideoSpec, modifier: Modifier)

    /** Translates lyric lines into the given language. */
    suspend fun translateLyrics(
        trackId: String, lines: List<LyricLine>, targetLanguageTag: String,
    ): LyricsTranslationResult?
    /** Romanizes lyric lines for the given language. */
    suspend fun romanizeLyrics(
        trackId: String, lines: List<LyricLine>, targetLanguageTag: String,
    ): LyricsRomanizationResult?

    /** Shows a short message to the user. */
    fun showMessage(message: String)

    /** Dialog describing the audio pipeline. */
    @Composable fun AudioPipelineDialog(hazeState: HazeState, visible: Boolean, onDismiss: () -> Unit)

    /** Cast session state; no cast support by default. */
    val castState: StateFlow<CastUi>
        get() = NoCast

    /** Cast-chooser sheet. No-op by default. */
    @Composable
    fun CastDialog(hazeState: HazeState, onDismiss: () -> Unit): Unit {}

    /** Party session state. */
    val party: StateFlow<PartyUi>

    /** Output format of the active audio session. */
    val outputFormat: StateFlow<OutputFormatUi>

    /** Whether [LyricsShareSheet] is supported. */
    val lyricsShareAvailable: Boolean get() = false

    /**
     * The default draws nothing and pairs with lyricsShareAvailable defaulting to false. A host
     * that supplies a real sheet must also override that flag, or callers that check it will never
     * show the sheet.
     */
    @Composable fun LyricsShareSheet(
        hazeState: HazeState,
        request: LyricsShareRequest,
        onDismiss: () -> Unit,
    ) {}

    /** Remote artwork URL for [song], if any. */
    @Composable fun rememberRemoteArtworkUrl(song: Song?): String?

    /** Selects an audio output by id. */
    fun selectAudioOutput(id: Int?)

    /** Available audio output devices. */
    @Composable fun rememberAudioOutputs(): List<AudioOutputDevice>
    /** Returns a callback that opens the audio output picker. */
    @Composable fun rememberOutputPicker(onPicked: () -> Unit): () -> Unit
}
