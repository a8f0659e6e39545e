package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setUseDetails reference; descriptor (Z)V must match the method's boolean-to-void
 * signature.
 */
internal class DiscordSettingsSetUseDetails(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(1, receiver, DesktopDiscordSettings::class.java, "setUseDetails", "setUseDetails(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordSettings).setUseDetails(value)
    }
}
