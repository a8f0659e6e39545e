package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps setAdvancedMode on one settings instance; name and descriptor must stay in sync.
 */
internal class DiscordSettingsSetAdvancedMode(
    receiver: DesktopDiscordSettings
) : FunctionReferenceImpl(1, receiver, DesktopDiscordSettings::class.java, "setAdvancedMode", "setAdvancedMode(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopDiscordSettings).setAdvancedMode(value)
    }
}
