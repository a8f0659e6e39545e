package com.music.bitchord.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.music.valdetec.ui.player.PlayerPane

/** The layers drawn over the page area: the player, a side panel, a settings sub-page, the playlist dialogs and the others. */
class DesktopOverlays {
    var nowPlaying by mutableStateOf(false)
    /** The player's pane open beside the stage or the pages; null is none (Main). */
    var sidePanel by mutableStateOf<PlayerPane?>(null)
    var settingsPage by mutableStateOf<String?>(null)
    var lastfmLogin by mutableStateOf(false)
    var listenBrainzToken by mutableStateOf(false)
    var discordToken by mutableStateOf(false)
    var createPlaylist by mutableStateOf(false)
    var renamePlaylist by mutableStateOf(false)
    var deletePlaylist by mutableStateOf(false)
    private val replayShown = mutableStateOf(false)
    val replay: Boolean get() = replayShown.value

    fun setReplay(shown: Boolean) {
        replayShown.value = shown
    }

    /** Closes every layer, so a page opened from anywhere shows. */
    fun closeAll() {
        nowPlaying = false
        sidePanel = null
        settingsPage = null
        replayShown.value = false
    }
}
