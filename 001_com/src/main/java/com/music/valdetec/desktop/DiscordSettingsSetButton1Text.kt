package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names a String parameter, matching the (String) -> Unit type implemented here.
 */
internal class DiscordSettingsSetButton1Text(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setButton1Text",
    "setButton1Text(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as DesktopDiscordSettings).setButton1Text(value)
    }
}
