package com.music.bitchord.ui.player

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides the mini-player dock to the composition. `null` means no dock is present;
 * screens check it where they reserve space or style chrome.
 */
val LocalPlayerDock = staticCompositionLocalOf<PlayerDock?> { null }
