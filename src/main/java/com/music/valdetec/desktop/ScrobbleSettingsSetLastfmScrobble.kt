package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopScrobbleSettings

internal class ScrobbleSettingsSetLastfmScrobble(
    private val receiver: DesktopScrobbleSettings
) : (Boolean) -> Unit {
    /**
     * The cast back to DesktopScrobbleSettings always succeeds, since the constructor accepts only
     * that type.
     */
    override fun invoke(value: Boolean) {
        (receiver as DesktopScrobbleSettings).setLastfmScrobble(value)
    }
}
