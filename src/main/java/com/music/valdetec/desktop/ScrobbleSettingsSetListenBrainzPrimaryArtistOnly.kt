/*
 * Wraps one DesktopScrobbleSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setListenBrainzPrimaryArtistOnly, keeping no state.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopScrobbleSettings

internal class ScrobbleSettingsSetListenBrainzPrimaryArtistOnly(
    private val receiver: DesktopScrobbleSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setListenBrainzPrimaryArtistOnly(value)
    }
}
