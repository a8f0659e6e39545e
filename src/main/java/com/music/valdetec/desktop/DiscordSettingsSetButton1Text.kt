/*
 * Wraps one DesktopDiscordSettings as a (String) -> Unit, passing each invoked string unchanged to
 * setButton1Text.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetButton1Text(
    private val receiver: DesktopDiscordSettings
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setButton1Text(value)
    }
}
