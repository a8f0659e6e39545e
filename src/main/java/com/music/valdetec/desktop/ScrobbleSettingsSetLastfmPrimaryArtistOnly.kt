/*
 * Wraps one DesktopScrobbleSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setLastfmPrimaryArtistOnly, keeping no state.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopScrobbleSettings

internal class ScrobbleSettingsSetLastfmPrimaryArtistOnly(
    private val receiver: DesktopScrobbleSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setLastfmPrimaryArtistOnly(value)
    }
}
