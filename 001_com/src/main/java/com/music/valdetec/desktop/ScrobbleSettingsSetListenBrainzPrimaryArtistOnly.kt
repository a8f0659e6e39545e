package com.music.valdetec.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setListenBrainzPrimaryArtistOnly reference on DesktopScrobbleSettings; descriptor (Z)V
 * means boolean in, nothing returned.
 */
internal class ScrobbleSettingsSetListenBrainzPrimaryArtistOnly(
    receiver: DesktopScrobbleSettings
) : FunctionReferenceImpl(
    1,
    receiver,
    DesktopScrobbleSettings::class.java,
    "setListenBrainzPrimaryArtistOnly",
    "setListenBrainzPrimaryArtistOnly(Z)V",
    0,
), (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        (receiver as DesktopScrobbleSettings).setListenBrainzPrimaryArtistOnly(value)
    }
}
