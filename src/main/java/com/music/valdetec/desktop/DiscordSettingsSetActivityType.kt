/*
 * Wraps one DesktopDiscordSettings as a (String) -> Unit, passing each invoked string unchanged to
 * setActivityType.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetActivityType(
    private val receiver: DesktopDiscordSettings
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setActivityType(value)
    }
}
