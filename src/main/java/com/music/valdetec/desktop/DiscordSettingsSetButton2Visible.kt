/*
 * Wraps one DesktopDiscordSettings as a (Boolean) -> Unit, passing each invoked flag unchanged to
 * setButton2Visible.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetButton2Visible(
    private val receiver: DesktopDiscordSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setButton2Visible(value)
    }
}
