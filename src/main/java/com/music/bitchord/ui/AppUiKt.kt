@file:JvmName("AppUiKt")

package com.music.bitchord.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whether pull-to-refresh is enabled. Defaults to true.
 */
val LocalPullToRefreshEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
