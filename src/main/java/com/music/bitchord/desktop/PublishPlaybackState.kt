/*
 * Forwards the current, possibly null, playback state to DesktopScrobbling, DesktopWindowsMedia
 * and DesktopMacMedia in turn.
 */
package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopMacMedia

internal fun publishPlaybackState(playback: androidx.compose.runtime.State<DesktopPlaybackState?>) {
    DesktopScrobbling.onPlaybackStateChanged(playback.value)
    DesktopWindowsMedia.publish(playback.value)
    DesktopMacMedia.publish(playback.value)
}
