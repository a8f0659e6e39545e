/*
 * Wraps one DesktopDiscordSettings as a (String) -> Unit, passing each invoked string unchanged to
 * setButton2Text.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetButton2Text(
    private val receiver: DesktopDiscordSettings
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setButton2Text(value)
    }
}
