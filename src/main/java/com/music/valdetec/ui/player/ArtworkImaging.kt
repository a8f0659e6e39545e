package com.music.valdetec.ui.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [bitmap] blurred by a box of [radius] pixels each way (a horizontal, then a vertical pass); null when empty. */
internal suspend fun boxBlurred(bitmap: ImageBitmap, radius: Int): ImageBitmap? = withContext(Dispatchers.Default) {
    val w = bitmap.width
    val h = bitmap.height
    if (w == 0 || h == 0) return@withContext null
    val pixels = IntArray(w * h)
    bitmap.readPixels(pixels)
    val across = boxPass(pixels, w, h, radius, 1, w)
    val blurred = boxPass(across, h, w, radius, w, 1)
    BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, blurred, 0, w) }.toComposeImageBitmap()
}

// Averages each line of [length] pixels (step [step]) over ±radius, for [lines] lines [lineStep] apart.
private fun boxPass(src: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int): IntArray {
    val out = IntArray(src.size)
    for (line in 0 until lines) {
        val base = line * lineStep
        for (i in 0 until length) {
            var a = 0; var r = 0; var g = 0; var b = 0
            val from = maxOf(0, i - radius)
            val to = minOf(length - 1, i + radius)
            for (j in from..to) {
                val p = src[base + j * step]
                a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
            }
            val n = to - from + 1
            out[base + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
        }
    }
    return out
}

/**
 * A soft gradient mesh drawn from this image's colours: a 3×3 grid of points, each placed by [seed] within its
 * cell, takes the colour of the image there; the mesh blends them over a small image.
 */
internal suspend fun ImageBitmap.meshOf(seed: Int): ArtworkMesh? = withContext(Dispatchers.Default) {
    if (width == 0 || height == 0) return@withContext null
    val source = toAwtImage()
    val random = Random(seed)
    val grid = Array(3) { y -> IntArray(3) { x ->
        val px = ((x + random.nextFloat()) / 3f * width).toInt().coerceIn(0, width - 1)
        val py = ((y + random.nextFloat()) / 3f * height).toInt().coerceIn(0, height - 1)
        source.getRGB(px, py)
    } }
    val size = 48
    val mesh = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until size) for (x in 0 until size) {
        val fx = x / (size - 1f) * 2f
        val fy = y / (size - 1f) * 2f
        val cx = minOf(fx.toInt(), 1)
        val cy = minOf(fy.toInt(), 1)
        val tx = fx - cx
        val ty = fy - cy
        var argb = 0xff shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            fun c(gx: Int, gy: Int) = (grid[gy][gx] shr shift) and 0xff
            val top = c(cx, cy) * (1 - tx) + c(cx + 1, cy) * tx
            val bottom = c(cx, cy + 1) * (1 - tx) + c(cx + 1, cy + 1) * tx
            argb = argb or ((top * (1 - ty) + bottom * ty).toInt() shl shift)
        }
        mesh.setRGB(x, y, argb)
    }
    ArtworkMesh(mesh.toComposeImageBitmap())
}
