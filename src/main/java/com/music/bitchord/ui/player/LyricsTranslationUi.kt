/*
 * Builds the lyrics view state that lets the player show the original lines, a translation under
 * them, or a romanized version. rememberLyricsTranslation keeps per-song state for each feature
 * and one shared display mode. On each recomposition it derives what is shown from them and packs
 * the result, with two toggle callbacks, into LyricsTranslationUi. A toggle hides what is shown,
 * shows lines already fetched, or launches one coroutine that passes the song's lines and the
 * state holders to a host function.
 */
package com.music.bitchord.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.haptics.Haptic
import com.music.valdetec.ui.haptics.Haptics
import com.music.valdetec.ui.player.lyricsTranslationDisposer
import com.music.valdetec.ui.player.toggleRomanization
import com.music.valdetec.ui.player.toggleTranslation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lyrics view state for translation and romanization, with their toggles. subLines is nullable,
 * unlike displayedLyrics.
 */
class LyricsTranslationUi(
    val displayedLyrics: List<LyricLine>,
    val subLines: List<LyricLine>?,
    val translationState: LyricsTranslationUiState,
    val romanizationState: LyricsTranslationUiState,
    val showingTranslation: Boolean,
    val showingRomanization: Boolean,
    val transition: Int,
    val reduceMotion: Boolean,
    val status: String,
    val toggleTranslation: () -> Unit,
    val toggleRomanization: () -> Unit,
)

/** Where a translation or romanization stands: not asked (or failed), not needed, or its lines. */
sealed interface LyricsTranslationUiState {
    data object Idle : LyricsTranslationUiState
    data object SameLanguage : LyricsTranslationUiState
    data class Ready(val lines: List<LyricLine>) : LyricsTranslationUiState
}

/** What the lines show: the lyrics, with their translation under them, or romanized. */
enum class LyricsDisplayMode { Original, Translated, Romanized }

/**
 * The translation and romanization of the song's [lyrics], asked of the host on the first toggle and kept for the
 * song; a toggle that shows one hides it again. [loadingText] is the status while the lyrics load.
 */
@Composable
fun rememberLyricsTranslation(
    videoId: String,
    lyrics: List<LyricLine>?,
    lyricsSource: LyricsSource?,
    unavailable: Boolean,
    loadingText: String,
    haptics: Haptics,
): LyricsTranslationUi {
    val scope = rememberCoroutineScope()
    val reduceMotion by playerSettings.reduceAnimation.collectAsState()
    val language by playerSettings.translationLanguage.collectAsState()
    // These three holders are keyed on videoId, lyrics and lyricsSource, so new lyrics discard any
    // fetched lines and return the mode to Original.
    val translationState = remember(videoId, lyrics, lyricsSource) { mutableStateOf<LyricsTranslationUiState>(LyricsTranslationUiState.Idle) }
    val romanizationState = remember(videoId, lyrics, lyricsSource) { mutableStateOf<LyricsTranslationUiState>(LyricsTranslationUiState.Idle) }
    val mode = remember(videoId, lyrics, lyricsSource) { mutableStateOf(LyricsDisplayMode.Original) }
    // This counter is not keyed, so it keeps its value across songs; here it only grows when ready
    // lines are switched on.
    val transition = remember { mutableIntStateOf(0) }
    // The job holders last for the whole composition, and the effect below hands both to
    // lyricsTranslationDisposer again whenever videoId changes.
    val translationJob = remember { mutableStateOf<Job?>(null) }
    val romanizationJob = remember { mutableStateOf<Job?>(null) }
    // An empty string means no request is running; it resets when the song changes.
    var busy by remember(videoId) { mutableStateOf("") }
    DisposableEffect(videoId) { lyricsTranslationDisposer(translationJob, romanizationJob) }
    // Null lyrics become an empty list, which stops toggle from launching any request.
    val source = lyrics.orEmpty()
    val translated = (translationState.value as? LyricsTranslationUiState.Ready)?.lines
    val romanized = (romanizationState.value as? LyricsTranslationUiState.Ready)?.lines
    // A mode counts as showing only once its lines are Ready; with the state Idle or SameLanguage
    // the original is shown.
    val showingTranslation = mode.value == LyricsDisplayMode.Translated && translated != null
    val showingRomanization = mode.value == LyricsDisplayMode.Romanized && romanized != null

    // The branch order matters: a second tap on a shown feature hides it, ready lines switch on at
    // once, and otherwise a request starts only if this feature has no active job and there are
    // lines. Taps during a running request therefore do nothing.
    fun toggle(showing: Boolean, ready: Boolean, shown: LyricsDisplayMode, job: MutableState<Job?>, status: String, ask: suspend () -> Unit) {
        when {
            showing -> { mode.value = LyricsDisplayMode.Original; haptics.play(Haptic.ToggleOff) }
            ready -> { mode.value = shown; transition.intValue++; haptics.play(Haptic.ToggleOn) }
            job.value?.isActive != true && source.isNotEmpty() -> job.value = scope.launch {
                busy = status
                // The finally block clears the status even when ask throws or the job is
                // cancelled.
                try { ask() } finally { busy = "" }
            }
        }
    }
    // Mode holds one value, so at most one of the two can be showing. Status prefers the busy
    // text, then loadingText only while lyrics are null and not marked unavailable.
    return LyricsTranslationUi(
        displayedLyrics = if (showingRomanization) romanized!! else source,
        subLines = if (showingTranslation) translated else null,
        translationState = translationState.value,
        romanizationState = romanizationState.value,
        showingTranslation = showingTranslation,
        showingRomanization = showingRomanization,
        transition = transition.intValue,
        reduceMotion = reduceMotion,
        status = busy.ifEmpty { if (lyrics == null && !unavailable) loadingText else "" },
        toggleTranslation = {
            toggle(showingTranslation, translated != null, LyricsDisplayMode.Translated, translationJob, "Traduciendo…") {
                // The host function gets the state, mode and transition holders, so any result
                // reaches the UI through them.
                toggleTranslation(
                    videoId, source, language, haptics, "La letra ya está en tu idioma", "Traducción no disponible",
                    translationState, mode, transition,
                )
            }
        },
        toggleRomanization = {
            toggle(showingRomanization, romanized != null, LyricsDisplayMode.Romanized, romanizationJob, "Romanizando…") {
                // Romanization follows the same path, with its own state holder, job and messages.
                toggleRomanization(
                    videoId, source, language, haptics, "La letra ya está en alfabeto latino", "Romanización no disponible",
                    romanizationState, mode, transition,
                )
            }
        },
    )
}
