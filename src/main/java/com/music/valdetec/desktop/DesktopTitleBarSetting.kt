package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopPersistence
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Global "Title Bar" setting: the flag is persisted and exposed as a
 * state flow.
 */
object DesktopTitleBarSetting {
    const val KEY = "window_title_bar"

    private val _enabled = MutableStateFlow(DesktopPersistence().boolean(KEY, false))
    val enabled: StateFlow<Boolean> = _enabled

    fun set(value: Boolean) {
        // Saved before the flow changes, so observers never see a value that has not been written.
        DesktopPersistence().saveBoolean(KEY, value)
        _enabled.value = value
    }
}
