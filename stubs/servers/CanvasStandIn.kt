// Stand-in for the canvas services, written for this project: TIDAL's search API (/tidal) and video host
// (/tidalres), Spotify's track search (/spotify) and canvas API (/spotifycanvas), over the YouTube Music catalogue.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.text.Normalizer
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Starts the stand-in on 127.0.0.1 ([port] 0 = any free port). The first album of each artist has an animated
 * cover (TIDAL's videoCover); Spotify has a canvas for each song of those albums. Both answer 401 without a token.
 */
fun startCanvasStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val text = File("stubs/servers/ytm-catalogue.json").takeIf { it.isFile }?.readText()
        ?: CanvasSong::class.java.getResource("/ytm-catalogue.json")!!.readText()
    val songs = Json.parseToJsonElement(text).jsonObject["artists"]!!.jsonArray.flatMap { a ->
        val artist = a.jsonObject["name"]!!.jsonPrimitive.content
        a.jsonObject["albums"]!!.jsonArray.flatMapIndexed { i, al ->
            val album = al.jsonObject["title"]!!.jsonPrimitive.content
            val cover = if (i == 0) UUID.nameUUIDFromBytes(album.toByteArray()).toString() else null
            al.jsonObject["songs"]!!.jsonArray.map { s ->
                CanvasSong(s.jsonObject["videoId"]!!.jsonPrimitive.content, s.jsonObject["title"]!!.jsonPrimitive.content, artist, album, cover)
            }
        }
    }
    lateinit var base: String
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            get("/tidal/v1/search") {
                // Any non-blank X-Tidal-Token is accepted here, whereas TIDAL checks it.
                if (call.request.headers["X-Tidal-Token"].isNullOrBlank()) return@get call.respond(HttpStatusCode.Unauthorized)
                val q = call.request.queryParameters
                val words = norm(q["query"].orEmpty())
                val limit = q["limit"]?.toIntOrNull() ?: 10
                val artists = { s: CanvasSong -> JsonArray(listOf(JsonObject(mapOf("name" to JsonPrimitive(s.artist))))) }
                val answer = if (q["types"] == "ALBUMS") {
                    // In place of TIDAL's ranked full-text search, an album matches only when its
                    // exact album name and artist name, ignoring accents and case, both occur
                    // inside the query.
                    val hits = songs.filter { norm(it.album) in words && norm(it.artist) in words }.distinctBy { it.album }.take(limit)
                    "albums" to hits.map { JsonObject(mapOf("title" to JsonPrimitive(it.album), "artists" to artists(it), "videoCover" to JsonPrimitive(it.cover))) }
                } else {
                    val hits = songs.filter { norm(it.title) in words && norm(it.artist) in words }.take(limit)
                    "tracks" to hits.map {
                        JsonObject(mapOf("title" to JsonPrimitive(it.title), "artists" to artists(it),
                            "album" to JsonObject(mapOf("title" to JsonPrimitive(it.album), "videoCover" to JsonPrimitive(it.cover)))))
                    }
                }
                call.respondJson(JsonObject(mapOf(answer.first to JsonObject(mapOf("items" to JsonArray(answer.second))))))
            }
            get("/tidalres/videos/{path...}") { call.respondBytes(clip(), ContentType.Video.MP4) }
            get("/spotify/v1/search") {
                // Any bearer token passes, and every match is returned with no limit. Spotify
                // rejects bad tokens with 401 and returns 20 results by default.
                if (!call.bearer()) return@get call.respond(HttpStatusCode.Unauthorized)
                val words = norm(call.request.queryParameters["q"].orEmpty())
                val hits = songs.filter { norm(it.title) in words && norm(it.artist) in words }.map {
                    JsonObject(mapOf("uri" to JsonPrimitive("spotify:track:${it.id}"), "name" to JsonPrimitive(it.title),
                        "artists" to JsonArray(listOf(JsonObject(mapOf("name" to JsonPrimitive(it.artist))))),
                        "album" to JsonObject(mapOf("name" to JsonPrimitive(it.album)))))
                }
                call.respondJson(JsonObject(mapOf("tracks" to JsonObject(mapOf("items" to JsonArray(hits))))))
            }
            post("/spotifycanvas/canvaz-cache/v0/canvases") {
                if (!call.bearer()) return@post call.respond(HttpStatusCode.Unauthorized)
                val uris = fields(call.receive<ByteArray>()).filter { it.first == 1 }.mapNotNull { e -> fields(e.second).firstOrNull { it.first == 1 }?.second?.let(::String) }
                val out = ByteArrayOutputStream()
                for (uri in uris) {
                    val song = songs.firstOrNull { "spotify:track:${it.id}" == uri && it.cover != null } ?: continue
                    val canvas = ByteArrayOutputStream()
                    field(canvas, 2, "$base/spotifycanvas/clips/${song.id}.mp4".toByteArray())
                    field(canvas, 5, uri.toByteArray())
                    field(out, 1, canvas.toByteArray())
                }
                call.respondBytes(out.toByteArray(), ContentType("application", "x-protobuf"))
            }
            get("/spotifycanvas/clips/{name}") { call.respondBytes(clip(), ContentType.Video.MP4) }
        }
    }.start(wait = false)
    base = server.baseUrl()
    return server
}

private class CanvasSong(val id: String, val title: String, val artist: String, val album: String, val cover: String?)

private suspend fun ApplicationCall.respondJson(json: JsonObject) = respondText(json.toString(), ContentType.Application.Json)

private fun ApplicationCall.bearer() = request.headers[HttpHeaders.Authorization].orEmpty().removePrefix("Bearer ").let { it.isNotBlank() && it != request.headers[HttpHeaders.Authorization] }

private fun norm(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

/** A two-second looping clip (a moving test pattern), made once by ffmpeg. */
private val clipBytes: ByteArray by lazy {
    val file = Files.createTempFile("canvas", ".mp4").toFile().apply { deleteOnExit() }
    ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=160x160:rate=12:duration=2",
        "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-movflags", "+faststart", file.path).redirectErrorStream(true).start().waitFor()
    file.readBytes()
}

/**
 * Every song's canvas and every album's video are this one test pattern, so the clips cannot be
 * told apart by their content.
 */
private fun clip() = clipBytes

// Protobuf: the length-delimited fields of a message, and one written.
private fun fields(bytes: ByteArray): List<Pair<Int, ByteArray>> {
    val list = ArrayList<Pair<Int, ByteArray>>()
    var at = 0
    fun varint(): Int {
        var v = 0
        var shift = 0
        while (true) {
            val b = bytes[at++].toInt()
            v = v or ((b and 0x7f) shl shift)
            if (b and 0x80 == 0) return v
            shift += 7
        }
    }
    while (at < bytes.size) {
        val key = varint()
        if (key and 7 != 2) return list
        val n = varint()
        list += (key ushr 3) to bytes.copyOfRange(at, at + n)
        at += n
    }
    return list
}

private fun field(out: ByteArrayOutputStream, number: Int, payload: ByteArray) {
    for (v in intArrayOf((number shl 3) or 2, payload.size)) {
        var rest = v
        while (rest >= 0x80) { out.write((rest and 0x7f) or 0x80); rest = rest ushr 7 }
        out.write(rest)
    }
    out.write(payload)
}
