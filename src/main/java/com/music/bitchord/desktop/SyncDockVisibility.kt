package com.music.bitchord.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Hides or shows the Dock icon to match the user's setting. */
@Composable
internal fun SyncDockVisibility(hideDockIcon: Boolean) {
    // Keyed on the setting, so it reruns only when the value changes.
    LaunchedEffect(hideDockIcon) {
        DesktopDockVisibility.setHidden(hideDockIcon)
    }
}
