package com.music.valdetec.ui.player

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap

/** A mesh-background source image. */
@Immutable
class ArtworkMesh internal constructor(internal val image: ImageBitmap)
