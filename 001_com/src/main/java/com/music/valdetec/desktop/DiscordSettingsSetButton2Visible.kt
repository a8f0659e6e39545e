package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single Boolean argument of the implemented (Boolean) -> Unit type.
 */
internal class DiscordSettingsSetButton2Visible(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setButton2Visible",
    "setButton2Visible(Z)V",
    0,
), (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordSettings).setButton2Visible(value)
    }
}
