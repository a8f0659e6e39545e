package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Renaming setButton2Text means updating both the name string and the descriptor here.
 */
internal class DiscordSettingsSetButton2Text(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setButton2Text",
    "setButton2Text(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as DesktopDiscordSettings).setButton2Text(value)
    }
}
