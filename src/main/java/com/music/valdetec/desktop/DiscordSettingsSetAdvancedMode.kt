/*
 * Wraps one DesktopDiscordSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setAdvancedMode.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetAdvancedMode(
    private val receiver: DesktopDiscordSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setAdvancedMode(value)
    }
}
