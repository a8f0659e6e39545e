package com.music.bitchord.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

/*
 * A single long-pressed item: where it is and what it looks like. [image] is
 * snapshot state, so writing it notifies its readers.
 */
@Stable
class HeldItem(val bounds: Rect) {
    /**
     * Null until an image is captured. Only code in this module can assign it.
     */
    var image by mutableStateOf<ImageBitmap?>(null)
        internal set
}
