package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Owner, name and descriptor identify setLastfmPrimaryArtistOnly; keep them matched when renaming
 * that method.
 */
internal class ScrobbleSettingsSetLastfmPrimaryArtistOnly(
    receiver: DesktopScrobbleSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopScrobbleSettings::class.java,
    "setLastfmPrimaryArtistOnly",
    "setLastfmPrimaryArtistOnly(Z)V",
    0,
), (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopScrobbleSettings).setLastfmPrimaryArtistOnly(value)
    }
}
