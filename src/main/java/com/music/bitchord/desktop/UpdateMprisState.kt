/*
 * Reads the current playback state, shuffle flag, repeat mode and speed and hands them to the
 * MPRIS controller in one update call, mapping the repeat mode to MPRIS loop-status strings.
 */
package com.music.bitchord.desktop

internal fun updateMprisState(
    mprisController: DesktopMprisController,
    playback: androidx.compose.runtime.State<DesktopPlaybackState?>,
    shuffle: androidx.compose.runtime.MutableState<Boolean>,
    repeatMode: androidx.compose.runtime.MutableState<DesktopRepeatMode>,
    playbackSpeed: androidx.compose.runtime.MutableState<Float>,
) {
    mprisController.update(
        playback.value,
        shuffle.value,
        when (repeatMode.value) {
            // As an expression, this when must cover every repeat mode, so a new mode will not
            // compile until it gets a string here.
            DesktopRepeatMode.OFF -> "None"
            DesktopRepeatMode.ALL -> "Playlist"
            DesktopRepeatMode.ONE -> "Track"
        },
        playbackSpeed.value,
    )
}
