package com.music.bitchord.ui.player

import androidx.compose.ui.graphics.ImageBitmap

/** A canvas video to play in a loop; [onFrame] receives the frames as they are drawn. */
class CanvasVideoSpec(val url: String, val onFrame: ((ImageBitmap) -> Unit)? = null)
