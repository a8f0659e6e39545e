package com.music.valdetec.desktop

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// Protobuf length-delimited field (wire type 2): key, length, then the bytes.
private fun writeLengthDelimited(output: ByteArrayOutputStream, field: Int, payload: ByteArray) {
    // The key puts the field number above the 3-bit wire type, so field 1 gives 10.
    writeVarint(output, ((field shl 3) or 2).toLong())
    writeVarint(output, payload.size.toLong())
    output.write(payload)
}

// Base-128 varint, low 7 bits first, high bit set on all but the last byte.
private fun writeVarint(output: ByteArrayOutputStream, value: Long) {
    var remaining = value
    while (true) {
        // Stops once the value fits in 7 bits, so 300 is written as 0xAC, 0x02.
        if ((remaining and 0x7fL.inv()) == 0L) {
            output.write(remaining.toInt())
            return
        }
        output.write(((remaining and 0x7fL) or 0x80L).toInt())
        // Uses ushr so negative values still reach zero, after ten bytes.
        remaining = remaining ushr 7
    }
}

/**
 * Spotify Canvas lookup: with the saved token, a track search finds the song's URI, then the canvas request
 * (protobuf: entities { entity_uri }) answers canvases { url, entity_uri }.
 */
object DesktopSpotifyCanvas {
    private val persistence by lazy { com.music.bitchord.desktop.DesktopPersistence() }
    private val api get() = System.getProperty("wiwymusic.spotify.url", "https://api.spotify.com")
    private val canvases get() = System.getProperty("wiwymusic.spotifycanvas.url", "https://spclient.wg.spotify.com")

    /** The token the user saved, or null. */
    fun token(): String? = persistence.string("spotify_canvas_token", "").takeIf { it.isNotBlank() }

    fun saveToken(token: String) = persistence.saveString("spotify_canvas_token", token.trim())

    /** The canvas of the song [title] by [artist], or null (also without a token). */
    fun search(title: String, artist: String): DesktopCanvasArtwork? {
        val token = token() ?: return null
        val auth = mapOf("Authorization" to "Bearer $token")
        val url = query("$api/v1/search", listOf("q" to "$title $artist", "type" to "track", "limit" to "10"))
        val items = parse(canvasGet(url, auth))?.get("tracks")?.jsonObject?.get("items")?.jsonArray ?: return null
        for (item in items) {
            val obj = item as? JsonObject ?: continue
            val name = obj.text("name") ?: continue
            val names = obj["artists"]?.jsonArray?.mapNotNull { it.jsonObject.text("name") }.orEmpty()
            if (!canvasMatches(name, names, title, artist)) continue
            val uri = obj.text("uri") ?: continue
            val video = canvasUrl(uri, auth) ?: continue
            return DesktopCanvasArtwork(video, name, names.joinToString(", ").takeIf { it.isNotBlank() }, obj["album"]?.jsonObject?.text("name"))
        }
        return null
    }

    // The canvas request for [uri]; the url of the canvas whose entity_uri is [uri].
    private fun canvasUrl(uri: String, auth: Map<String, String>): String? {
        val entity = ByteArrayOutputStream().also { writeLengthDelimited(it, 1, uri.toByteArray()) }.toByteArray()
        val body = ByteArrayOutputStream().also { writeLengthDelimited(it, 1, entity) }.toByteArray()
        val request = HttpRequest.newBuilder(URI("$canvases/canvaz-cache/v0/canvases")).timeout(Duration.ofSeconds(10))
            .apply { auth.forEach(::header) }.header("Content-Type", "application/x-protobuf")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()
        val answer = runCatching { canvasHttp.send(request, HttpResponse.BodyHandlers.ofByteArray()) }.getOrNull()
            ?.takeIf { it.statusCode() == 200 }?.body() ?: return null
        return protoFields(answer).filter { it.first == 1 }.map { protoFields(it.second) }
            .firstOrNull { canvas -> canvas.any { it.first == 5 && String(it.second) == uri } }
            ?.firstOrNull { it.first == 2 }?.second?.let(::String)
    }
}

// The length-delimited fields (number, bytes) of a protobuf message; other wire types are skipped.
internal fun protoFields(bytes: ByteArray): List<Pair<Int, ByteArray>> {
    val fields = ArrayList<Pair<Int, ByteArray>>()
    var at = 0
    fun varint(): Long {
        var value = 0L
        var shift = 0
        while (true) {
            val b = bytes[at++].toInt()
            value = value or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
        }
    }
    while (at < bytes.size) {
        val key = varint().toInt()
        when (key and 7) {
            0 -> varint()
            1 -> at += 8
            2 -> {
                val length = varint().toInt()
                fields += (key ushr 3) to bytes.copyOfRange(at, at + length)
                at += length
            }
            5 -> at += 4
            else -> return fields
        }
    }
    return fields
}
