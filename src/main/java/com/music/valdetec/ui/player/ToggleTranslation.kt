/*
 * Requests a translation of a track's lyric lines from the installed player host and writes the
 * outcome into Compose state. A translated result stores its lines, selects the translated display
 * mode, advances a transition counter and plays a haptic. A same-language or unavailable result
 * only sets the state and shows a message.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.music.bitchord.ui.player.LyricsDisplayMode
import com.music.bitchord.ui.player.LyricsTranslationResult
import com.music.bitchord.ui.player.LyricsTranslationUiState
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.ui.haptics.Haptic
import com.music.valdetec.ui.haptics.Haptics

internal suspend fun toggleTranslation(
    trackId: String,
    source: List<LyricLine>,
    translationLanguage: String?,
    haptics: Haptics,
    alreadyInLanguageMessage: String,
    translationUnavailableMessage: String,
    translationState: MutableState<LyricsTranslationUiState>,
    lyricsDisplayMode: MutableState<LyricsDisplayMode>,
    translationTransition: MutableIntState,
) {
    // A null translationLanguage makes the !! throw before the host is called, and a null result
    // is treated like Unavailable.
    when (val r = PlayerPlatform.host.translateLyrics(trackId, source, translationLanguage!!)) {
        is LyricsTranslationResult.Translated -> {
            translationState.value = LyricsTranslationUiState.Ready(r.lines)
            lyricsDisplayMode.value = LyricsDisplayMode.Translated
            translationTransition.intValue++
            haptics.play(Haptic.ToggleOn)
        }
        is LyricsTranslationResult.SameLanguage -> {
            translationState.value = LyricsTranslationUiState.SameLanguage
            PlayerPlatform.host.showMessage(alreadyInLanguageMessage)
        }
        LyricsTranslationResult.Unavailable, null -> {
            // Unavailable resets the state to Idle, while a same-language result is recorded as
            // SameLanguage.
            translationState.value = LyricsTranslationUiState.Idle
            PlayerPlatform.host.showMessage(translationUnavailableMessage)
        }
    }
}
