package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopModuleSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Identifies what a pasted address actually is, so the user is never made to
 * say.
 *
 * Detection is done on the JSON itself, not on the filename: a file is what
 * it contains.
 */
object DesktopSourceFormats {

    private val http = HttpClient(CIO) {
        followRedirects = false
        install(HttpTimeout) { requestTimeoutMillis = 20_000L }
    }

    /**
     * Fetches the address (and its manifest location) and reports what it
     * found there. Runs on the IO dispatcher.
     */
    suspend fun identify(rawUrl: String): Result<DesktopDetectedFormat> = withContext(Dispatchers.IO) {
        // Trailing slashes are dropped so "x/" and "x" produce the same candidates.
        val url = rawUrl.trim().trimEnd('/')
        // Url() returning null for an unparseable address makes the let yield null, and null !=
        // false, so unparseable addresses are rejected along with blank hosts and non-HTTP
        // schemes.
        if (url.isBlank() || runCatching { Url(url) }.getOrNull()?.let { it.host.isBlank() || it.protocol.name.lowercase() !in setOf("http", "https") } != false) {
            return@withContext Result.success(DesktopDetectedFormat.Unsupported("That is not a web address WiwyMusic can open"))
        }

        // A document ending in .json is read as itself first; an address naming
        // no document is treated as a folder and its manifest is tried first.
        val looksLikeDocument = url.substringBefore('?').endsWith(".json", ignoreCase = true)
        val base = DesktopAddonClient.normalizeBase(url)
        val candidates = if (looksLikeDocument) {
            listOf(url, DesktopAddonClient.manifestUrl(base))
        } else {
            listOf(DesktopAddonClient.manifestUrl(url), url)
        }

        // The first rejection and the last fetch failure are kept, and only
        // surfaced when no candidate identifies cleanly.
        var rejected: DesktopDetectedFormat.Unsupported? = null
        var lastError: Throwable? = null
        for (candidate in candidates) {
            // The first candidate that detects as anything but Unsupported ends the whole call, so
            // the second is fetched only when the first fails or is rejected.
            fetch(candidate).fold(
                onSuccess = { body ->
                    val detected = detect(body, candidate)
                    if (detected is DesktopDetectedFormat.Unsupported) rejected = rejected ?: detected
                    else return@withContext Result.success(detected)
                },
                onFailure = { lastError = it },
            )
        }

        // Neither candidate identified: a base that answers searches is still
        // usable as an addon.
        val search = DesktopAddonClient(base).probeSearch()
        // A successful search probe outranks any rejection or fetch error collected above.
        if (search.isSuccess) {
            return@withContext Result.success(DesktopDetectedFormat.Addon(synthesised(base), base))
        }
        // A rejection is reported before a fetch error because it says more about what was found.
        rejected?.let { return@withContext Result.success(it) }
        Result.failure(lastError ?: DesktopAddonUnavailable("Nothing answered at that address"))
    }

    /**
     * What a document is, told rather than guessed.
     */
    internal fun detect(body: String, url: String = ""): DesktopDetectedFormat {
        val element = runCatching { DesktopAddonClient.json.parseToJsonElement(body) }.getOrNull()
            ?: return DesktopDetectedFormat.Unsupported("That address did not return JSON")

        val root = element as? JsonObject
            ?: return DesktopDetectedFormat.Unsupported("That JSON is a list, and every format WiwyMusic reads is an object")

        // A module index is marked by its "category:" keys.
        if (root.keys.any { it.startsWith("category:") }) {
            // A parse failure is treated as an empty index and reported as listing no modules.
            val listed = runCatching { DesktopModuleSource.parseIndex(body) }.getOrDefault(emptyList())
            return if (listed.isEmpty()) {
                DesktopDetectedFormat.Unsupported("That module index listed no modules")
            } else {
                DesktopDetectedFormat.ModuleIndex(listed.size, url)
            }
        }

        // Either a "resources" array, or an "id" with a "name" or "version", is enough to try
        // decoding as a manifest.
        val looksLikeManifest = root["resources"] is JsonArray || (root.containsKey("id") && (root.containsKey("name") || root.containsKey("version")))
        if (looksLikeManifest) {
            val manifest = runCatching {
                DesktopAddonClient.json.decodeFromString(DesktopAddonManifest.serializer(), body)
            }.getOrNull() ?: return DesktopDetectedFormat.Unsupported("That looks like an addon manifest, but it could not be read")

            if (manifest.id.isBlank()) return DesktopDetectedFormat.Unsupported("That JSON has no addon id, so it is not a manifest")
            if (!manifest.isPlayable()) {
                val requested = manifest.resources.joinToString(", ")
                return DesktopDetectedFormat.Unsupported("This addon declares $requested — WiwyMusic needs search")
            }
            return DesktopDetectedFormat.Addon(manifest, DesktopAddonClient.normalizeBase(url))
        }

        // Only the first non-empty array in key order is named; empty arrays are skipped.
        val arrays = root.entries.firstOrNull { (_, value) -> value is JsonArray && value.isNotEmpty() }
        if (arrays != null) {
            // The list is named so the user knows what the document holds.
            return DesktopDetectedFormat.Unsupported("That JSON lists \"${arrays.key}\", which is not a format WiwyMusic reads")
        }

        // At most four keys are listed; an empty object reads "holds nothing".
        return DesktopDetectedFormat.Unsupported("Unrecognised JSON — it holds ${root.keys.take(4).joinToString(", ").ifBlank { "nothing" }}")
    }

    private fun synthesised(base: String): DesktopAddonManifest {
        // Falls back to "Addon" when the base fails to parse or has a blank host.
        val name = runCatching { Url(base).host }.getOrDefault("Addon").ifBlank { "Addon" }
        return DesktopAddonManifest(
            id = base,
            name = name,
            resources = listOf("search", "stream"),
        )
    }

    private suspend fun fetch(url: String): Result<String> = runCatching {
        val response = http.get(url) {
            header("Accept", "application/json")
            header("User-Agent", DesktopAddonClient.USER_AGENT)
        }
        // 404 and 5xx get their own exception types; any other status, including redirects left
        // unfollowed, is a generic failure.
        when (response.status.value) {
            in 200..299 -> {
                // A blank 2xx body counts as a fetch failure, not a rejection.
                response.bodyAsText().ifBlank { throw DesktopAddonException("Empty response") }
            }
            404 -> throw DesktopAddonNotFound()
            in 500..Int.MAX_VALUE -> throw DesktopAddonUnavailable("HTTP ${response.status.value}")
            else -> throw DesktopAddonException("HTTP ${response.status.value}")
        }
    }
}
