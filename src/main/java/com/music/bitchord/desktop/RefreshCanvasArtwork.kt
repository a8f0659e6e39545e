/*
 * Keeps the canvas artwork state in step with the selected song and the animatedCanvas setting.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopCanvasArtwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshCanvasArtwork(
    selectedSong: androidx.compose.runtime.MutableState<Song?>,
    animatedCanvas: androidx.compose.runtime.MutableState<Boolean>,
    canvas: androidx.compose.runtime.MutableState<DesktopCanvasArtwork?>,
) {
    val current = selectedSong.value
    // The outer assignment runs only after the IO lookup returns, so it overwrites the cached
    // value set inside the else branch.
    canvas.value = if (current == null || !animatedCanvas.value) {
        null
    } else {
        // Show the cached artwork right away, then replace it with a fresh lookup.
        canvas.value = DesktopCanvasClient.cached(current)
        // The lookup runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            DesktopCanvasClient.lookup(current)
        }
    }
}
