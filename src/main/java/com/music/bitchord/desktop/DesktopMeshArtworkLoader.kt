package com.music.bitchord.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.music.bitchord.data.model.artworkAt

// Loads a small copy of the artwork and turns it into a gradient mesh seeded by the URL.
suspend fun loadMeshArtwork(url: String): ImageBitmap? {
    // Uses the plain URL when artworkAt gives no 120 variant; a failed load returns null.
    val bmp = DesktopArtworkCache.load(artworkAt(url, 120) ?: url) ?: return null
    return DesktopArtworkMesh.of(bmp, url.hashCode())
}
