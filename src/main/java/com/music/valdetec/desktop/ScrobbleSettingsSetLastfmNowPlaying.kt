/*
 * Exposes setLastfmNowPlaying on the held DesktopScrobbleSettings as a (Boolean) -> Unit function
 * that forwards each invoked value unchanged.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopScrobbleSettings

internal class ScrobbleSettingsSetLastfmNowPlaying(
    private val receiver: DesktopScrobbleSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setLastfmNowPlaying(value)
    }
}
