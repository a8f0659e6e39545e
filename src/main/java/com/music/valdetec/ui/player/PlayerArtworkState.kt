package com.music.valdetec.ui.player

import coil3.compose.AsyncImagePainter
import com.music.bitchord.ui.player.PlayerArtwork

/** Forwards artwork image load states to [PlayerArtwork.onState]. */
internal fun playerArtworkStateListener(artwork: PlayerArtwork): (AsyncImagePainter.State) -> Unit =
    artwork::onState
