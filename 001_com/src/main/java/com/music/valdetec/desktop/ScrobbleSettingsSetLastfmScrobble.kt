package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScrobbleSettingsSetLastfmScrobble(
    receiver: DesktopScrobbleSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopScrobbleSettings::class.java,
    "setLastfmScrobble",
    "setLastfmScrobble(Z)V",
    0,
), (Boolean) -> Unit {
    /**
     * The cast back to DesktopScrobbleSettings always succeeds, since the constructor accepts only
     * that type.
     */
    override fun invoke(value: Boolean) {
        (receiver as DesktopScrobbleSettings).setLastfmScrobble(value)
    }
}
