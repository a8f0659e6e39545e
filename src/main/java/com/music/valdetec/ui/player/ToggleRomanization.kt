/*
 * Asks the installed player host to romanize a track's lyric lines and maps the outcome onto
 * Compose state. Success stores the lines, switches the display mode, bumps a transition counter
 * and plays a haptic. The other outcomes leave the display mode unchanged and show the matching
 * message.
 */
package com.music.valdetec.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.music.bitchord.ui.player.LyricsDisplayMode
import com.music.bitchord.ui.player.LyricsRomanizationResult
import com.music.bitchord.ui.player.LyricsTranslationUiState
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.ui.haptics.Haptic
import com.music.valdetec.ui.haptics.Haptics

internal suspend fun toggleRomanization(
    trackId: String,
    source: List<LyricLine>,
    translationLanguage: String?,
    haptics: Haptics,
    alreadyRomanizedMessage: String,
    romanizationUnavailableMessage: String,
    romanizationState: MutableState<LyricsTranslationUiState>,
    lyricsDisplayMode: MutableState<LyricsDisplayMode>,
    translationTransition: MutableIntState,
) {
    // The !! throws before the host is called when translationLanguage is null, and a null result
    // takes the Unavailable branch.
    when (val r = PlayerPlatform.host.romanizeLyrics(trackId, source, translationLanguage!!)) {
        is LyricsRomanizationResult.Romanized -> {
            romanizationState.value = LyricsTranslationUiState.Ready(r.lines)
            lyricsDisplayMode.value = LyricsDisplayMode.Romanized
            // Each success yields a new counter value, such as 3 to 4, even when the returned
            // lines repeat.
            translationTransition.intValue++
            haptics.play(Haptic.ToggleOn)
        }
        LyricsRomanizationResult.AlreadyRomanized -> {
            romanizationState.value = LyricsTranslationUiState.SameLanguage
            PlayerPlatform.host.showMessage(alreadyRomanizedMessage)
        }
        LyricsRomanizationResult.Unavailable, null -> {
            romanizationState.value = LyricsTranslationUiState.Idle
            PlayerPlatform.host.showMessage(romanizationUnavailableMessage)
        }
    }
}
