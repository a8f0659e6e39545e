/*
 * Wraps one DesktopDiscordSettings as a (String) -> Unit, passing each string unchanged to
 * setStatus.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetStatus(
    private val receiver: DesktopDiscordSettings
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setStatus(value)
    }
}
