package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Builds a mesh from decoded artwork, seeded with the hash of the artwork URL.
 */
suspend fun foundArtworkMesh(bitmap: ImageBitmap, imageUrl: String): ArtworkMesh? =
    bitmap.meshOf(imageUrl.hashCode())
