package com.music.bitchord.desktop

internal fun publishPlaybackState(playback: androidx.compose.runtime.State<DesktopPlaybackState?>) {
    // Every platform sink gets the same state, null included.
    DesktopScrobbling.onPlaybackStateChanged(playback.value)
    DesktopWindowsMedia.publish(playback.value)
    DesktopMacMedia.publish(playback.value)
}
