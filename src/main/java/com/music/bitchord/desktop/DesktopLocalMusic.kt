/*
 * Scans the home Music folder tree for audio files, runs the external ffprobe tool on each one and
 * turns its JSON output into Song values; a separate extension orders those songs for the library
 * view. scan walks the folder on the IO dispatcher and hands each file to song, which calls
 * ffprobe and merges its tags with the file's attributes. A file that fails anywhere along that
 * path is dropped instead of failing the whole scan. Sorting is by title, ignoring case, or by
 * date with the newest first and title breaking ties.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopLibrarySort
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The songs of the Music folder in the home folder, sub-folders included, with the tags ffprobe reads. */
object DesktopLocalMusic {
    /**
     * Compared with the lowercased extension, so "Song.MP3" matches; files with other extensions
     * are never probed.
     */
    private val extensions = setOf("mp3", "m4a", "aac", "flac", "ogg", "opus", "wav")

    /**
     * Rebuilt from user.home on every read rather than cached.
     */
    val folder: Path get() = Path.of(System.getProperty("user.home"), "Music")

    /** Each audio file as a song whose id is its path; no title tag gives the file name. */
    suspend fun scan(): List<Song> = withContext(Dispatchers.IO) {
        if (!Files.isDirectory(folder)) return@withContext emptyList()
        // use closes the walk stream, which holds directory handles, and the list is collected
        // before any probing starts.
        val files = Files.walk(folder).use { walk -> walk.filter { Files.isRegularFile(it) && it.extension.lowercase() in extensions }.toList() }
        // Any exception for one file, such as ffprobe missing, bad JSON or unreadable attributes,
        // drops only that song.
        files.mapNotNull { file -> runCatching { song(file) }.getOrNull() }
    }

    private fun song(file: Path): Song {
        val probe = ffprobe(file)
        val format = probe["format"]?.jsonObject
        // Ogg and Opus keep their tags on the stream, the other containers on the format.
        val tags = listOfNotNull(format?.get("tags")?.jsonObject) +
            probe["streams"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject["tags"]?.jsonObject }
        // Searches format tags first, then each stream's tags in order; keys match ignoring case,
        // and blank values are skipped so a later source can supply them.
        fun tag(name: String) = tags.firstNotNullOfOrNull { t -> t.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.jsonPrimitive?.content?.takeIf(String::isNotBlank) }
        val attributes = Files.readAttributes(file, BasicFileAttributes::class.java)
        // Duration arrives as a decimal string and is truncated, so "245.87" becomes 245; text
        // that is not a number gives null.
        return Song(
            videoId = file.toAbsolutePath().toString(),
            title = tag("title") ?: file.nameWithoutExtension,
            artist = tag("artist") ?: "Artista desconocido",
            thumbnailUrl = null,
            albumName = tag("album"),
            durationSeconds = format?.get("duration")?.jsonPrimitive?.content?.toDoubleOrNull()?.toInt(),
            localDateAddedSeconds = attributes.creationTime().to(TimeUnit.SECONDS),
            localDateModifiedSeconds = attributes.lastModifiedTime().to(TimeUnit.SECONDS),
        )
    }

    private fun ffprobe(file: Path): JsonObject {
        val process = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags:stream_tags", "-of", "json", file.toString(),
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Reads all of stdout before waitFor, so a full pipe cannot stall the child; stderr is
        // discarded for the same reason.
        val text = process.inputStream.bufferedReader().use { it.readText() }
        process.waitFor()
        // The exit code is not checked; empty or non-JSON output throws here, and scan then skips
        // the file.
        return Json.parseToJsonElement(text).jsonObject
    }
}

fun List<Song>.sortedForDesktopLibrary(sort: DesktopLibrarySort): List<Song> {
    val titleComparator = String.CASE_INSENSITIVE_ORDER
    return when (sort) {
        DesktopLibrarySort.TITLE_ASC -> sortedWith { a, b -> titleComparator.compare(a.title, b.title) }
        // Swapping the arguments reverses the title order.
        DesktopLibrarySort.TITLE_DESC -> sortedWith { a, b -> titleComparator.compare(b.title, a.title) }
        DesktopLibrarySort.DATE_ADDED -> {
            // A missing date maps to Long.MIN_VALUE, which puts undated songs last under
            // descending order; equal dates fall back to ascending title.
            val dateComparator = compareByDescending<Song> { it.localDateAddedSeconds ?: Long.MIN_VALUE }
            sortedWith { a, b ->
                val previousCompare = dateComparator.compare(a, b)
                if (previousCompare != 0) previousCompare else titleComparator.compare(a.title, b.title)
            }
        }
        DesktopLibrarySort.DATE_MODIFIED -> {
            val dateComparator = compareByDescending<Song> { it.localDateModifiedSeconds ?: Long.MIN_VALUE }
            sortedWith { a, b ->
                val previousCompare = dateComparator.compare(a, b)
                if (previousCompare != 0) previousCompare else titleComparator.compare(a.title, b.title)
            }
        }
    }
}
