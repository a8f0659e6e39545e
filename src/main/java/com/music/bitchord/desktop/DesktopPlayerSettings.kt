/*
 * Keeps the desktop player's settings as state flows that the player screens read. The display,
 * lyrics and canvas switches start from values read through one DesktopPersistence when the object
 * loads, and the setters for the last pane and the lyrics offset also write their values back.
 * Quality and the smart-mix flags are not stored: publish copies them from a DesktopPlaybackEngine
 * each time it is called, so they are only as current as the last call. The metered-network and
 * USB DAC flags start false, and nothing here changes them.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.settings.MixBlend
import com.music.bitchord.data.settings.SmartAnalysis
import com.music.bitchord.data.settings.TransitionWindow
import com.music.bitchord.ui.player.PlayerSettingsSource
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.player.PlayerPane
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The player's settings on the desktop: the last pane, the lyrics offset and source order and the display and canvas switches are
 * kept in [DesktopPersistence]; quality and the smart mix follow the engine ([publish]); no metered network or
 * USB DAC here.
 */
object DesktopPlayerSettings : PlayerSettingsSource {
    private val persistence = DesktopPersistence()
    /**
     * Reads the saved boolean under key once, using default when none is kept, and wraps it in a
     * new flow.
     */
    private fun switch(key: String, default: Boolean) = MutableStateFlow(persistence.boolean(key, default))

    override val smartTransitionWindow = MutableStateFlow(TransitionWindow(0, 0))
    override val smartAnalysis = MutableStateFlow(SmartAnalysis())
    override val smartMixBlend = MutableStateFlow(MixBlend())
    override val smartFadeEnabled = MutableStateFlow(false)
    override val smartMixInProgress = MutableStateFlow(false)
    override val versionAlignmentInProgress = MutableStateFlow(false)
    /**
     * Matches the saved name against PlayerPane's entries; an empty or unknown name falls back to
     * Main.
     */
    override val lastPlayerScreen = MutableStateFlow(
        PlayerPane.entries.firstOrNull { it.name == persistence.string("player_last_screen", "") } ?: PlayerPane.Main,
    )
    override val preferUsbDac = MutableStateFlow(false)
    override val showNerdStats = switch("show_nerd_stats", true)
    override val reduceAnimation = switch("reduce_animation", false)
    override val legacyMeshGradient = switch("legacy_mesh_gradient", false)
    override val fullBleedArtwork = switch("full_bleed_artwork", false)
    override val hideSongStatus = switch("hide_song_status", false)
    override val hideVolumeBar = switch("hide_volume_bar", false)
    override val audioQualityWifi = MutableStateFlow(DesktopAudioQuality.HIGH)
    /**
     * This is the same flow object as audioQualityWifi, so both always hold one value.
     */
    override val audioQualityCellular = audioQualityWifi
    override val meteredConnection = MutableStateFlow(false)
    override val syncedLyrics = switch("synced_lyrics", true)
    override val lyricsSourceOrder = MutableStateFlow(LyricsSource.ordered(persistence.lyricsSourceOrder()))
    /**
     * A stored text that is not an integer, such as "abc", gives 0, and so does a missing value.
     */
    override val lyricsOffsetMs = MutableStateFlow(persistence.string("lyrics_offset_ms", "0").toIntOrNull() ?: 0)
    override val animatedCanvas = switch("animated_canvas", true)
    override val prioritizeSpotifyCanvas = switch("prioritize_spotify_canvas", false)
    override val spotifyCanvasAutoHide = switch("spotify_canvas_auto_hide", false)
    override val canvasOverCellular = switch("canvas_over_cellular", true)
    override val lyricsBlur = switch("lyrics_blur", true)
    override val reduceDynamicBlur = switch("reduce_dynamic_blur", false)
    override val translationLanguage = DesktopStrings.language

    override fun setLastPlayerScreen(value: PlayerPane) {
        lastPlayerScreen.value = value
        persistence.saveString("player_last_screen", value.name)
    }

    override fun setLyricsOffsetMs(value: Int) {
        lyricsOffsetMs.value = value
        persistence.saveString("lyrics_offset_ms", value.toString())
    }

    /** Quality and the smart mix as [engine] has them now. */
    fun publish(engine: DesktopPlaybackEngine) {
        val state = engine.state.value
        // valueOf needs the engine's quality text to be the exact name of a DesktopAudioQuality
        // constant; any other string throws IllegalArgumentException.
        audioQualityWifi.value = DesktopAudioQuality.valueOf(engine.audioQuality)
        // With no transition window, the empty window (0, 0) is published.
        smartTransitionWindow.value = state.transitionWindow ?: TransitionWindow(0, 0)
        smartAnalysis.value = state.smartAnalysis
        smartMixInProgress.value = state.mixing
        // Fade counts as on for any positive crossfade: 0 seconds gives false and 4 gives true.
        smartFadeEnabled.value = engine.crossfadeSeconds > 0
        versionAlignmentInProgress.value = state.searchingBetter
    }
}
