package com.music.bitchord.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import coil3.annotation.ExperimentalCoilApi
import java.io.File

/** The folder of cached song audio and its size limit in MB. */
object DesktopMediaCache {
    private val persistence = DesktopPersistence()
    val folder = File(System.getProperty("user.home"), ".wiwymusic/media-cache")

    fun limitMb(): Int = persistence.string("media_cache_limit_mb", "1024").toIntOrNull() ?: 1024
    fun setLimitMb(mb: Int) = persistence.saveString("media_cache_limit_mb", mb.toString())
    fun clear() { folder.listFiles()?.forEach { it.deleteRecursively() } }
}

/** The artwork coil keeps in memory and on disk. */
object DesktopArtworkCache {
    /** The image at [url], decoded small (at most 160 px a side); null when it does not load. */
    suspend fun load(url: String): ImageBitmap? {
        val context = coil3.PlatformContext.INSTANCE
        val result = SingletonImageLoader.get(context).execute(ImageRequest.Builder(context).data(url).size(160).build())
        return (result as? SuccessResult)?.image?.toBitmap()?.asComposeImageBitmap()
    }

    @OptIn(ExperimentalCoilApi::class)
    fun clear() {
        val loader = SingletonImageLoader.get(coil3.PlatformContext.INSTANCE)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }
}

fun formatCacheSize(mb: Int): String = if (mb >= 1024) "%.1f GB".format(mb / 1024f) else "$mb MB"
