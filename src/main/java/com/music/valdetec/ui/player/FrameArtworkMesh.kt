package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Wraps a decoded video frame as a mesh, seeded with the hash of [pulseKey]
 * (0 when there is none).
 */
suspend fun frameArtworkMesh(frame: ImageBitmap, pulseKey: String?): ArtworkMesh? =
    frame.meshOf(pulseKey?.hashCode() ?: 0)
