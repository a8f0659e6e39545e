/*
 * Pushes the current title and play state to both the tray controller and the tray menu, keeping
 * them in step.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.music.bitchord.data.model.Song

internal fun publishTrayTitle(
    tray: DesktopStatusNotifierController,
    selectedSong: MutableState<Song?>,
    playback: State<DesktopPlaybackState>
) {
    // Null when no song is selected; a song titled X by artist Y gives "X — Y".
    val title =
        selectedSong.value
            ?.let { "${it.title} — ${it.artist}" }
    tray.update(title = title, isPlaying = playback.value.isPlaying)
    DesktopTrayMenu.publish(title = title, isPlaying = playback.value.isPlaying)
}
