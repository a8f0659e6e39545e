package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.data.innertube.downloadStreamBlock
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Songs saved for offline play, as files named after their video id; a local song's id is its file's path. */
object DesktopDownloadManager {
    private val dir: Path = Path.of(System.getProperty("user.home"), ".wiwymusic", "downloads")
    private val http = HttpClient(CIO)

    private fun downloaded(song: Song): Path? =
        dir.toFile().listFiles { f -> f.nameWithoutExtension == song.videoId && f.length() > 0 }?.firstOrNull()?.toPath()

    /** The song's saved file, or null when it has none. */
    fun savedFile(song: Song): Path? =
        runCatching { Path.of(song.videoId) }.getOrNull()?.takeIf { it.isAbsolute && Files.isRegularFile(it) } ?: downloaded(song)

    /** The songs whose files are still there. */
    fun verified(songs: List<Song>): List<Song> = songs.filter { savedFile(it) != null }

    /**
     * Saves the song's m4a stream of at most [maxKbps]: written under a name [savedFile] does not match, then
     * moved to its own, so a half-written file is never played.
     */
    suspend fun download(song: Song, maxKbps: Int): Path = withContext(Dispatchers.IO) {
        val stream = downloadStreamBlock(song.videoId, maxKbps, requireM4a = true)
        Files.createDirectories(dir)
        val part = dir.resolve("${song.videoId}.m4a.part")
        try {
            http.prepareGet(stream.url).execute { response ->
                check(response.status.isSuccess()) { "Download failed: HTTP ${response.status.value}" }
                response.bodyAsChannel().toInputStream().use { Files.copy(it, part, StandardCopyOption.REPLACE_EXISTING) }
            }
            Files.move(part, dir.resolve("${song.videoId}.${stream.downloadExtension}"), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(part)
        }
    }

    /** Deletes the song's downloaded file; false when it had none. */
    suspend fun delete(song: Song): Boolean = withContext(Dispatchers.IO) { downloaded(song)?.let(Files::deleteIfExists) ?: false }
}
