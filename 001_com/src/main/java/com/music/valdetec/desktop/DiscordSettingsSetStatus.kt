package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Ljava/lang/String; descriptor must match the String parameter type of setStatus.
 */
internal class DiscordSettingsSetStatus(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(1, receiver, DesktopDiscordSettings::class.java, "setStatus", "setStatus(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as DesktopDiscordSettings).setStatus(value)
    }
}
