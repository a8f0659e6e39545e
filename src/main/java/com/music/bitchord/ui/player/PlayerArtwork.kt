package com.music.bitchord.ui.player

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil3.PlatformContext
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest

/** The player's artwork load: [request] is rebuilt on each [retry]; [failed] after a load error. */
@Stable
class PlayerArtwork(val url: String?, private val context: PlatformContext) {
    var failed: Boolean by mutableStateOf(false)
        private set
    var attempt: Int by mutableIntStateOf(0)
        private set

    /** A new request each attempt, so coil does not hand back the failed one. */
    val request: ImageRequest get() = ImageRequest.Builder(context).data(url).memoryCacheKey("$url#$attempt").build()

    fun retry() {
        attempt++
        failed = false
    }

    fun onState(state: AsyncImagePainter.State) {
        if (state is AsyncImagePainter.State.Error) failed = true
        else if (state is AsyncImagePainter.State.Success) failed = false
    }
}
