/*
 * Wraps one DesktopScrobbleSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setLastfmScrobble.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopScrobbleSettings

internal class ScrobbleSettingsSetLastfmScrobble(
    private val receiver: DesktopScrobbleSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setLastfmScrobble(value)
    }
}
