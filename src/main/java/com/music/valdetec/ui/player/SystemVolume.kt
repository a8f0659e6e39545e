/*
 * Observable volume level that callers can set or ask to refresh.
 */
package com.music.valdetec.ui.player

import kotlinx.coroutines.flow.StateFlow

interface SystemVolume {
    val level: StateFlow<Float>
    fun set(level: Float)
    fun refresh()
}
