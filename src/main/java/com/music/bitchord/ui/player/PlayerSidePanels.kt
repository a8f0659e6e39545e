/*
 * Renders the lyrics side panel for a song, turning playback position, fetched lyric lines and
 * provider states into a scrolling, seekable lyrics pane. Lyrics, source and availability go
 * through rememberLyricsTranslation, whose displayed lines, sub-lines, status and romanization and
 * translation toggles drive LandscapeLyricsPane and LyricsPanel. The local showLyricsProviders
 * flag opens and closes LyricsProviderSheet. The pane's Box and the sheet share one HazeState, so
 * the sheet can blur the lyrics drawn behind it.
 */
package com.music.bitchord.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.bitchord.data.model.Song
import com.music.valdetec.playback.PlaybackPosition
import com.music.valdetec.sharedui.resources.Res
import com.music.valdetec.sharedui.resources.lyrics_loading_lines
import com.music.valdetec.sharedui.resources.lyrics_not_available
import com.music.bitchord.ui.LyricsProviderState
import com.music.valdetec.ui.haptics.rememberHaptics
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun LyricsSidePanel(
    song: Song,
    isPlaying: Boolean,
    position: PlaybackPosition,
    lyrics: List<LyricLine>?,
    lyricsSource: LyricsSource?,
    lyricsProviderStates: Map<LyricsSource, LyricsProviderState>,
    onSelectLyricsProvider: (LyricsSource) -> Unit,
    lyricsUnavailable: Boolean,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    // playerSettings is read from outside the parameters; each new offset value recomposes the
    // panel and rebuilds the seek callback below.
    val lyricsOffset by playerSettings.lyricsOffsetMs.collectAsStateWithLifecycle()
    val displayedLyricsPlayhead = rememberLyricPlayhead(position)
    // Keying on onSeek and lyricsOffset keeps the same lambda across recompositions and replaces
    // it whenever the offset changes. A tapped line's time therefore goes through
    // adjustedLyricsSeekTarget with the current offset before it reaches onSeek.
    val seekToAdjustedLyricTime = remember(onSeek, lyricsOffset) {
        { lineTimeMs: Long ->
            onSeek(adjustedLyricsSeekTarget(lineTimeMs, lyricsOffset))
        }
    }
    val loadingLines = stringArrayResource(Res.array.lyrics_loading_lines)
    // Keyed on videoId, so one random loading line is chosen per song rather than on every
    // recomposition; an empty resource array gives an empty string.
    val loadingText = remember(song.videoId, loadingLines) {
        loadingLines.randomOrNull() ?: ""
    }
    val lyricsTranslation = rememberLyricsTranslation(
        videoId = song.videoId,
        lyrics = lyrics,
        lyricsSource = lyricsSource,
        unavailable = lyricsUnavailable,
        loadingText = loadingText,
        haptics = haptics,
    )
    // Shared between the hazeSource Box and LyricsProviderSheet, so the sheet blurs the panel
    // content drawn inside that Box.
    val hazeState = remember { HazeState() }
    var showLyricsProviders by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The sheet is a sibling of this Box, not a child, so it is not part of the content it
        // blurs.
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            // The placeholder reflects why there are no lyrics (still
            // loading vs. confirmed unavailable).
            val placeholderText =
                if (lyricsUnavailable) stringResource(Res.string.lyrics_not_available)
                else loadingText
            // Passed as a slot taking a Modifier, so LandscapeLyricsPane decides where the lyrics
            // are placed and how large they are.
            val lyricsPane: @Composable (Modifier) -> Unit = { panelModifier ->
                LyricsTranslationMotion(
                    state = lyricsTranslation.transition,
                    reduceMotion = lyricsTranslation.reduceMotion,
                    modifier = panelModifier,
                ) { particleProgress ->
                    LyricsPanel(
                        lyrics = lyricsTranslation.displayedLyrics,
                        subLines = lyricsTranslation.subLines,
                        videoId = song.videoId,
                        position = displayedLyricsPlayhead,
                        available = !lyricsUnavailable,
                        playing = isPlaying && position.advancing,
                        onSeek = seekToAdjustedLyricTime,
                        interactive = true,
                        // Line tap and long-press do nothing in the side panel.
                        onLineTap = {},
                        onLineLongPress = {},
                        particleProgress = particleProgress,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            LandscapeLyricsPane(
                hasLyrics = lyricsTranslation.displayedLyrics.isNotEmpty(),
                placeholderText = placeholderText,
                status = lyricsTranslation.status,
                onRequestOpenProviders = remember { { showLyricsProviders = true } },
                romanizationButton = {
                    RomanizationToggleButton(
                        state = lyricsTranslation.romanizationState,
                        showing = lyricsTranslation.showingRomanization,
                        hasLyrics = !lyrics.isNullOrEmpty(),
                        onToggle = lyricsTranslation.toggleRomanization,
                    )
                },
                translationButton = {
                    TranslationToggleButton(
                        state = lyricsTranslation.translationState,
                        showing = lyricsTranslation.showingTranslation,
                        hasLyrics = !lyrics.isNullOrEmpty(),
                        onToggle = lyricsTranslation.toggleTranslation,
                    )
                },
                content = lyricsPane,
            )
        }
        // Dismissing clears the flag, which removes the sheet; choosing a provider passes its
        // LyricsSource to onSelectLyricsProvider.
        if (showLyricsProviders) {
            LyricsProviderSheet(
                hazeState = hazeState,
                lyricsSource = lyricsSource,
                providerStates = lyricsProviderStates,
                onReload = onSelectLyricsProvider,
                onDismiss = remember { { showLyricsProviders = false } },
            )
        }
    }
}
