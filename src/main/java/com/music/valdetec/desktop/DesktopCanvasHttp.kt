package com.music.valdetec.desktop

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.text.Normalizer
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// The canvas lookups' plain HTTP: blocking calls, short timeouts, null on any failure.
internal val canvasHttp: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()

/** [base] with the URL-encoded [params] as its query. */
internal fun query(base: String, params: List<Pair<String, String>>): String =
    base + "?" + params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

/** The body of a GET to [url] with [headers], or null unless it answers 200. */
internal fun canvasGet(url: String, headers: Map<String, String>): String? = runCatching {
    val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).apply { headers.forEach(::header) }.GET().build()
    canvasHttp.send(request, HttpResponse.BodyHandlers.ofString()).takeIf { it.statusCode() == 200 }?.body()
}.getOrNull()

/** [body] as a JSON object, or null. */
internal fun parse(body: String?): JsonObject? = body?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }

/** The string at [key], or null when absent, not a string or blank. */
internal fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * Whether a hit named [foundTitle] by [foundArtists] is the song [title] by [artist]: the titles are the same once
 * case, accents, punctuation and a trailing "(…)" or " - …" are left aside, and one of the artists is named in
 * [artist] (or names it).
 */
internal fun canvasMatches(foundTitle: String, foundArtists: List<String>, title: String, artist: String): Boolean {
    if (canvasKey(foundTitle) != canvasKey(title)) return false
    val wanted = canvasKey(artist, stripSuffix = false)
    return foundArtists.map { canvasKey(it, stripSuffix = false) }.any { it.isNotEmpty() && (it in wanted || wanted in it) }
}

private fun canvasKey(text: String, stripSuffix: Boolean = true): String {
    val base = if (stripSuffix) text.substringBefore(" (").substringBefore(" - ") else text
    return Normalizer.normalize(base, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
}
