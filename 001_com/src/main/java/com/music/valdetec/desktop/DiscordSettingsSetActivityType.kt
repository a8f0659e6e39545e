package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DiscordSettingsSetActivityType(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setActivityType",
    "setActivityType(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    /**
     * The base class keeps receiver untyped, so invoke casts it back before calling.
     */
    override fun invoke(value: String) {
        (receiver as DesktopDiscordSettings).setActivityType(value)
    }
}
