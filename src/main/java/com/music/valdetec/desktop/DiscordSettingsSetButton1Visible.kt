/*
 * Adapts setButton1Visible on the held DesktopDiscordSettings into a (Boolean) -> Unit function,
 * so callers can pass it wherever a Boolean callback is expected.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopDiscordSettings

internal class DiscordSettingsSetButton1Visible(
    private val receiver: DesktopDiscordSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setButton1Visible(value)
    }
}
