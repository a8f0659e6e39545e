package com.music.bitchord.ui.player

import com.music.bitchord.data.lyrics.LyricLine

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
