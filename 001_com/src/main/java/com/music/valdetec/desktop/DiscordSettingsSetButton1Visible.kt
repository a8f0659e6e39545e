package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to a single DesktopDiscordSettings; each invoke forwards the boolean to setButton1Visible.
 */
internal class DiscordSettingsSetButton1Visible(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setButton1Visible",
    "setButton1Visible(Z)V",
    0,
), (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordSettings).setButton1Visible(value)
    }
}
