/*
 * Wraps one DesktopDiscordSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setUseDetails.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetUseDetails(
    private val receiver: DesktopDiscordSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setUseDetails(value)
    }
}
