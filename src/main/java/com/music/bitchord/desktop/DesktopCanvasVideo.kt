package com.music.bitchord.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.music.bitchord.ui.player.CanvasVideoSpec
import java.io.DataInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.ImageInfo

/**
 * Plays a canvas in a loop: Compose Desktop plays no video, so FFmpeg decodes it to raw RGBA frames at the box's
 * size (at most 480 px a side), drawn as they come; it stops with the composition.
 */
@Composable
internal fun CanvasVideoFrames(spec: CanvasVideoSpec, modifier: Modifier) {
    var frame by remember(spec.url) { mutableStateOf<ImageBitmap?>(null) }
    BoxWithConstraints(modifier) {
        val scale = minOf(1f, 480f / maxOf(constraints.maxWidth, constraints.maxHeight, 1))
        val w = (constraints.maxWidth * scale).toInt().coerceAtLeast(2) / 2 * 2
        val h = (constraints.maxHeight * scale).toInt().coerceAtLeast(2) / 2 * 2
        LaunchedEffect(spec.url, w, h) {
            withContext(Dispatchers.IO) {
                while (true) decodeCanvas(spec.url, w, h) { bitmap ->
                    frame = bitmap
                    spec.onFrame?.invoke(bitmap)
                }
            }
        }
        frame?.let { Image(it, "Canvas", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

// One pass over the video at its own pace, each frame handed to [onFrame]; the process ends with the coroutine.
private suspend fun decodeCanvas(url: String, w: Int, h: Int, onFrame: (ImageBitmap) -> Unit) {
    val process = ProcessBuilder(
        "ffmpeg", "-v", "error", "-re", "-i", url,
        "-vf", "scale=$w:$h:force_original_aspect_ratio=increase,crop=$w:$h", "-f", "rawvideo", "-pix_fmt", "rgba", "-",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    try {
        val input = DataInputStream(process.inputStream.buffered())
        val bytes = ByteArray(w * h * 4)
        val info = ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
        while (true) {
            currentCoroutineContext().ensureActive()
            runCatching { input.readFully(bytes) }.getOrElse { break }
            onFrame(SkiaImage.makeRaster(info, bytes, w * 4).toComposeImageBitmap())
        }
        // A video that cannot be read is not asked for again at once.
        if (process.waitFor() != 0) kotlinx.coroutines.delay(5_000)
    } finally {
        process.destroy()
    }
}
