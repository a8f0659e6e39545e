package com.music.bitchord.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.music.valdetec.ui.player.meshOf

/** The mesh gradient of an artwork, as an image. */
object DesktopArtworkMesh {
    suspend fun of(bitmap: ImageBitmap, seed: Int): ImageBitmap? = bitmap.meshOf(seed)?.image
}
