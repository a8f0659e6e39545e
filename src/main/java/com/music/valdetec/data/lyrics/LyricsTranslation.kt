package com.music.valdetec.data.lyrics

import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray

/**
 * Translation and romanization of lyric lines through one keyless endpoint of the `translate_a/single` shape
 * (host `wiwymusic.translate.url`): lines, target and auto-detection in; translations (`dt=t`), romanization
 * (`dt=rm`) and the detected language out. Lines go in batches, two at a time, and each answer is kept as
 * `<cacheDir>/lyrics_translation_v3/<key>.json.gz`, which is read before the service is asked again.
 */
object LyricsTranslation {
    /** Lines sent in one request. */
    class Batch(val lines: List<String>)

    /** One batch's answer: a line for each line sent, and the language the service detected. */
    class BatchAnswer(val lines: List<String>, val detectedLanguage: String?)

    /** One ask's answer, as the cache keeps it. */
    @Serializable
    class CachedTranslation(val lines: List<String>, val detectedLanguage: String?)

    val diskMutex = Mutex()

    /** The folder that holds the cache, set when the app starts; with none, nothing is cached. */
    @Volatile
    var cacheDir: File? = null

    val json = Json { ignoreUnknownKeys = true }

    /** Characters of text in one request. */
    private const val BATCH_CHARS = 1500

    /** Cached answers kept; the least recently used go first. */
    private const val CACHE_ENTRIES = 200

    /** [lines] in [target], and the language they were detected in; null when the service has no answer. */
    suspend fun translate(trackId: String, lines: List<String>, target: String): CachedTranslation? =
        answer("t", trackId, lines, target) { translateAnswers(it, target) }

    /** [lines] in Latin script; null when the service has no answer. */
    suspend fun romanize(trackId: String, lines: List<String>, target: String): CachedTranslation? =
        answer("rm", trackId, lines, target) { romanizeAnswers(it, target) }

    private suspend fun answer(
        kind: String,
        trackId: String,
        lines: List<String>,
        target: String,
        ask: suspend (List<Batch>) -> List<BatchAnswer>,
    ): CachedTranslation? = withContext(Dispatchers.IO) {
        val key = MessageDigest.getInstance("SHA-256").digest("$kind\n$target\n$trackId\n${lines.joinToString("\n")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        readCacheEntry(key)?.let { return@withContext it }
        val answers = try {
            ask(batches(lines))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext null
        }
        CachedTranslation(answers.flatMap { it.lines }, answers.firstNotNullOfOrNull { it.detectedLanguage })
            .also { writeCacheEntry(key, it) }
    }

    /** Whole lines, at most [BATCH_CHARS] characters a batch (a longer line goes alone). */
    private fun batches(lines: List<String>): List<Batch> {
        val batches = mutableListOf<Batch>()
        var current = mutableListOf<String>()
        for (line in lines) {
            if (current.isNotEmpty() && current.sumOf { it.length + 1 } + line.length > BATCH_CHARS) {
                batches += Batch(current)
                current = mutableListOf()
            }
            current += line
        }
        if (current.isNotEmpty()) batches += Batch(current)
        return batches
    }

    private suspend fun readCacheEntry(key: String): CachedTranslation? = diskMutex.withLock {
        val file = File(cacheDir ?: return@withLock null, "lyrics_translation_v3/$key.json.gz")
        runCatching {
            GZIPInputStream(file.inputStream()).reader(Charsets.UTF_8).use { json.decodeFromString(CachedTranslation.serializer(), it.readText()) }
                .also { file.setLastModified(System.currentTimeMillis()) }
        }.getOrNull()
    }

    /** Keeps the [CACHE_ENTRIES] newest entries of [dir]. */
    fun trimCache(dir: File) {
        dir.listFiles { file -> file.name.endsWith(".json.gz") }.orEmpty()
            .sortedWith(byLastModifiedDescending).drop(CACHE_ENTRIES).forEach { it.delete() }
    }

    suspend fun requestBatch(batch: Batch, target: String): BatchAnswer {
        val answer = request(batch, target, "t")
        // A segment is [translation, original, ...]; the romanization's segment has no translation.
        val text = answer.segments().mapNotNull { (it.getOrNull(0) as? JsonPrimitive)?.contentOrNull }.joinToString("")
        return BatchAnswer(text.linesOf(batch), (answer.getOrNull(2) as? JsonPrimitive)?.contentOrNull)
    }

    suspend fun requestRomanizationBatch(batch: Batch, target: String): BatchAnswer {
        val answer = request(batch, target, "rm")
        // The romanization's segment is [null, null, target's romanization, source's romanization]; none when the
        // source is already in Latin script.
        val text = answer.segments().mapNotNull { (it.getOrNull(3) as? JsonPrimitive)?.contentOrNull }.joinToString("")
        return BatchAnswer(if (text.isEmpty()) batch.lines else text.linesOf(batch), (answer.getOrNull(2) as? JsonPrimitive)?.contentOrNull)
    }

    private suspend fun request(batch: Batch, target: String, data: String): JsonArray {
        val url = LyricsRepository.host("translate", "https://translate.googleapis.com") + "/translate_a/single?" +
            LyricsRepository.query("client" to "gtx", "sl" to "auto", "tl" to target, "dt" to data, "q" to batch.lines.joinToString("\n"))
        return Json.parseToJsonElement(checkNotNull(LyricsRepository.download(url)) { "No translation service at $url" }).jsonArray
    }

    private fun JsonArray.segments(): List<JsonArray> = (getOrNull(0) as? JsonArray).orEmpty().mapNotNull { it as? JsonArray }

    /** The answer's text split into the batch's lines; a different count of lines is no answer. */
    private fun String.linesOf(batch: Batch): List<String> =
        split("\n").map { it.trim() }.also { check(it.size == batch.lines.size) { "The answer has ${it.size} lines for ${batch.lines.size}" } }
}
