package com.music.bitchord.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import coil3.annotation.ExperimentalCoilApi
import com.music.bitchord.data.model.Song
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The folder of cached song audio and its size limit in MB. A song's audio is kept per quality, in a file named
 * `<videoId>.<quality>.<source id>`; the least recently played go first when the folder outgrows the limit.
 */
object DesktopMediaCache {
    private val persistence = DesktopPersistence()
    val folder = File(System.getProperty("user.home"), ".wiwymusic/media-cache")
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    private val storing = ConcurrentHashMap.newKeySet<String>()
    private val latest = ConcurrentHashMap<String, String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun limitMb(): Int = persistence.string("media_cache_limit_mb", "1024").toIntOrNull() ?: 1024
    fun setLimitMb(mb: Int) {
        persistence.saveString("media_cache_limit_mb", mb.toString())
        trim()
    }
    fun clear() { folder.listFiles()?.forEach { it.deleteRecursively() } }

    /** [song]'s kept audio at [quality], naming the source it came from; marked as played now. */
    fun cached(song: Song, quality: String): DesktopStream? {
        val prefix = "${song.videoId}.$quality."
        val file = folder.listFiles()?.firstOrNull { it.name.startsWith(prefix) && !it.name.endsWith(".part") } ?: return null
        file.setLastModified(System.currentTimeMillis())
        return DesktopStream(file.absolutePath, sourceId = file.name.removePrefix(prefix))
    }

    /**
     * Fetches [stream]'s audio into the folder, in the background, then trims it; a local or kept file is not fetched.
     * A download that ends after a newer one for the same song and quality was started is dropped.
     */
    fun store(song: Song, quality: String, stream: DesktopStream) {
        val sourceId = stream.sourceId ?: return
        val key = "${song.videoId}.$quality"
        val name = "$key.$sourceId"
        latest[key] = name
        if (File(folder, name).exists() || !storing.add(name)) return
        scope.launch {
            try {
                folder.mkdirs()
                val part = File(folder, "$name.part")
                val request = HttpRequest.newBuilder(URI(stream.url)).apply { stream.headers.forEach { (k, v) -> header(k, v) } }.build()
                val response = http.send(request, HttpResponse.BodyHandlers.ofFile(part.toPath()))
                if (response.statusCode() in 200..299 && latest[key] == name) {
                    folder.listFiles()?.filter { it.name.startsWith("$key.") && it != part }?.forEach { it.delete() }
                    part.renameTo(File(folder, name))
                    trim()
                } else part.delete()
            } catch (e: Exception) {
                DesktopTrackLog.log("media cache: could not keep '${song.title}': ${e.message}")
            } finally {
                storing.remove(name)
            }
        }
    }

    /** Deletes the least recently played files until the folder fits the limit. */
    fun trim() {
        val files = folder.listFiles()?.filter { !it.name.endsWith(".part") }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        val limit = limitMb() * 1024L * 1024L
        for (file in files) {
            if (total <= limit) break
            total -= file.length()
            file.delete()
        }
    }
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
