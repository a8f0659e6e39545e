package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.ImageBitmap

/** Cover art box-blurred for the full-artwork backdrop. */
suspend fun blurredArtwork(bitmap: ImageBitmap): ImageBitmap? = boxBlurred(bitmap, 3)
