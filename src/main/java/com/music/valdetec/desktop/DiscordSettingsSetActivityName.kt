/*
 * Wraps one DesktopDiscordSettings as a (String) -> Unit, passing each invoked string unchanged to
 * setActivityName.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetActivityName(
    private val receiver: DesktopDiscordSettings
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.setActivityName(value)
    }
}
