/*
 * No-argument callback that sets replay to true on the overlays.
 */
package com.music.bitchord.desktop

internal class SetOverlayReplay(private val overlays: DesktopOverlays) : () -> Unit {
    override fun invoke() {
        overlays.setReplay(true)
    }
}
