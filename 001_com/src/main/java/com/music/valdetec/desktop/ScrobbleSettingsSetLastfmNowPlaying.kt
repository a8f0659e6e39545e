package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScrobbleSettingsSetLastfmNowPlaying(
    receiver: DesktopScrobbleSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopScrobbleSettings::class.java,
    "setLastfmNowPlaying",
    "setLastfmNowPlaying(Z)V",
    0,
), (Boolean) -> Unit {
    /**
     * Each call forwards straight to the bound settings instance; no state is kept here.
     */
    override fun invoke(value: Boolean) {
        (receiver as DesktopScrobbleSettings).setLastfmNowPlaying(value)
    }
}
