/*
 * Declares the player settings as read-only StateFlows the UI can observe, plus setters for just
 * two of them: the last shown player pane and the lyrics offset. The playerSettings getter below
 * reads PlayerPlatform.host.settings anew on every access, so a host must be installed before it
 * is used.
 */
package com.music.bitchord.ui.player

import com.music.bitchord.data.settings.MixBlend
import com.music.bitchord.data.settings.SmartAnalysis
import com.music.bitchord.data.settings.TransitionWindow
import com.music.bitchord.desktop.DesktopAudioQuality
import com.music.valdetec.data.lyrics.LyricsSource
import com.music.valdetec.ui.player.PlayerPane
import com.music.valdetec.ui.player.PlayerPlatform
import kotlinx.coroutines.flow.StateFlow

// The persisted player settings the player UI reads and writes.
interface PlayerSettingsSource {
  val smartTransitionWindow: StateFlow<TransitionWindow>
  val smartAnalysis: StateFlow<SmartAnalysis>
  val smartMixBlend: StateFlow<MixBlend>
  val smartFadeEnabled: StateFlow<Boolean>
  val smartMixInProgress: StateFlow<Boolean>
  val versionAlignmentInProgress: StateFlow<Boolean>
  /**
   * Only this flow and lyricsOffsetMs can be changed through this interface, via the two setters
   * below.
   */
  val lastPlayerScreen: StateFlow<PlayerPane>
  val preferUsbDac: StateFlow<Boolean>
  val showNerdStats: StateFlow<Boolean>
  val reduceAnimation: StateFlow<Boolean>
  val legacyMeshGradient: StateFlow<Boolean>
  val fullBleedArtwork: StateFlow<Boolean>
  val hideSongStatus: StateFlow<Boolean>
  val hideVolumeBar: StateFlow<Boolean>
  val audioQualityWifi: StateFlow<DesktopAudioQuality>
  val audioQualityCellular: StateFlow<DesktopAudioQuality>
  val meteredConnection: StateFlow<Boolean>
  val syncedLyrics: StateFlow<Boolean>
  val lyricsSourceOrder: StateFlow<List<LyricsSource>>
  /**
   * Written through setLyricsOffsetMs.
   */
  val lyricsOffsetMs: StateFlow<Int>
  val animatedCanvas: StateFlow<Boolean>
  val prioritizeSpotifyCanvas: StateFlow<Boolean>
  val spotifyCanvasAutoHide: StateFlow<Boolean>
  val canvasOverCellular: StateFlow<Boolean>
  val lyricsBlur: StateFlow<Boolean>
  val reduceDynamicBlur: StateFlow<Boolean>
  val translationLanguage: StateFlow<String>

  /**
   * Updates lastPlayerScreen; how the new value reaches the flow is left to each implementation.
   */
  fun setLastPlayerScreen(value: PlayerPane)
  fun setLyricsOffsetMs(value: Int)
}

/** The installed host's settings. */
internal val playerSettings: PlayerSettingsSource get() = PlayerPlatform.host.settings
