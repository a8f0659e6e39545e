/*
 * Wraps valdeTecDesktopAppOpenSettings as a no-argument function value, reusing the overlays and
 * Int state captured at construction.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

internal class OpenSettingsAction(
    private val overlays: DesktopOverlays,
    private val settingsSessionState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = valdeTecDesktopAppOpenSettings(overlays, settingsSessionState)
}
