package com.music.bitchord.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/*
 * Capture state for a long-pressed item. [requests] is Compose state, so
 * changing it is observable by snapshot readers.
 */
internal class HoldCapture {
    /** Layout coordinates of the pane the held item is resolved against. */
    var coordinates: LayoutCoordinates? = null

    /** The item just lifted, waiting to be claimed. */
    var pending: HeldItem? = null

    /** Count of capture requests. */
    var requests by mutableIntStateOf(0)

    /** The last [requests] value consumed. Plain field, not observable. */
    var handled: Int = 0
}
