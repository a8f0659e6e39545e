package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Equality depends on owner, name, descriptor and receiver, so keep these arguments accurate.
 */
internal class DiscordSettingsSetActivityName(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopDiscordSettings::class.java,
    "setActivityName",
    "setActivityName(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    override fun invoke(value: String) {
        (receiver as DesktopDiscordSettings).setActivityName(value)
    }
}
