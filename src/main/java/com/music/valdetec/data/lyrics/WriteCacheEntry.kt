/*
 * Stores a cached translation as gzip-compressed UTF-8 JSON under the lyrics_translation_v3 cache
 * folder, then trims that folder. Nothing is written when no cache directory is set or the folder
 * can't be created, and write errors are swallowed after the temporary file is removed.
 */
package com.music.valdetec.data.lyrics

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.writeCacheEntry(
    key: String,
    value: LyricsTranslation.CachedTranslation,
) {
    // The shared mutex keeps concurrent calls from writing or trimming the same folder at once.
    LyricsTranslation.diskMutex.withLock {
        val cacheDirectory = LyricsTranslation.cacheDir ?: return@withLock
        val directory = File(cacheDirectory, "lyrics_translation_v3")
        if (!directory.exists() && !directory.mkdirs()) {
            return@withLock
        }

        // The key becomes the file name, so key abc is written to abc.tmp and then moved to
        // abc.json.gz.
        val targetFile = File(directory, "$key.json.gz")
        val temporaryFile = File(directory, "$key.tmp")
        // Write to a temporary file first, then move it into place.
        runCatching {
            BufferedWriter(
                OutputStreamWriter(
                    GZIPOutputStream(FileOutputStream(temporaryFile)),
                    Charsets.UTF_8,
                ),
            ).use { writer ->
                writer.write(LyricsTranslation.json.encodeToString(LyricsTranslation.CachedTranslation.serializer(), value))
            }
            // The result of renameTo depends on the platform, so when it returns false the
            // temporary file is copied over the target and then deleted.
            if (!temporaryFile.renameTo(targetFile)) {
                temporaryFile.copyTo(targetFile, overwrite = true)
                temporaryFile.delete()
            }
            // Trimming runs only after the new entry is in place.
            LyricsTranslation.trimCache(directory)
        }.onFailure {
            temporaryFile.delete()
        }
    }
}
