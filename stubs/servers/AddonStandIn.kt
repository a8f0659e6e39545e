// Stand-in for a music addon server and a module index, written for this project: the protocol the app speaks
// (manifest.json, search, stream), over the YouTube Music stand-in's catalogue less one artist.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.nio.file.Files
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private class AddonTrack(val id: String, val title: String, val artist: String, val album: String, val seconds: Int, val first: Boolean)

/**
 * Starts the addon stand-in on 127.0.0.1 ([port] 0 = any free port). An addon at its root, the same addon as the module
 * `/m` listed by `/modules.json`, and one with no manifest at `/bare`. Streams are FLAC, or E-AC-3 for the first song of
 * each album when `dolby_atmos=true`.
 */
fun startAddonStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val text = File("stubs/servers/ytm-catalogue.json").takeIf { it.isFile }?.readText()
        ?: AddonTrack::class.java.getResource("/ytm-catalogue.json")!!.readText()
    val artists = Json.parseToJsonElement(text).jsonObject["artists"]!!.jsonArray.map { it.jsonObject }
    // The last artist of the catalogue is not in the addon, so its songs play from YouTube Music.
    val tracks = artists.dropLast(1).flatMap { a ->
        a["albums"]!!.jsonArray.map { it.jsonObject }.flatMap { al ->
            al["songs"]!!.jsonArray.mapIndexed { i, s ->
                val song = s.jsonObject
                AddonTrack(
                    song["videoId"]!!.jsonPrimitive.content, song["title"]!!.jsonPrimitive.content, a["name"]!!.jsonPrimitive.content,
                    al["title"]!!.jsonPrimitive.content, song["durationSeconds"]!!.jsonPrimitive.content.toInt(), i == 0,
                )
            }
        }
    }.associateBy { it.id }
    lateinit var base: String
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            addon("", tracks, manifest = true) { base }
            addon("/m", tracks, manifest = true) { base }
            addon("/bare", tracks, manifest = false) { base }
            get("/modules.json") {
                val index = buildJsonObject {
                    putJsonArray("category:music") {
                        add(buildJsonObject {
                            put("id", "standin.module"); put("name", "Módulo de prueba"); put("version", "1.0.0")
                            put("download", "$base/m"); putJsonArray("labels") { add(kotlinx.serialization.json.JsonPrimitive("flac")) }
                        })
                    }
                }
                call.respondText(index.toString(), ContentType.Application.Json)
            }
            get("/audio/{name}") {
                val name = call.parameters["name"]!!
                val id = name.substringBeforeLast('.')
                val ext = name.substringAfterLast('.')
                val file = tracks[id]?.takeIf { ext in CODECS }?.let { addonAudio(id, ext) } ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondRanged(file.readBytes(), ContentType.parse(if (ext == "flac") "audio/flac" else "audio/eac3"))
            }
        }
    }.start(wait = false)
    base = server.baseUrl()
    return server
}

private fun Route.addon(prefix: String, tracks: Map<String, AddonTrack>, manifest: Boolean, base: () -> String) {
    if (manifest) get("$prefix/manifest.json") {
        val body = buildJsonObject {
            put("id", "standin.addon" + prefix.replace('/', '.')); put("name", "Addon de prueba"); put("version", "1.0.0")
            putJsonArray("resources") { add(kotlinx.serialization.json.JsonPrimitive("search")); add(kotlinx.serialization.json.JsonPrimitive("stream")) }
            putJsonArray("settings") {
                add(buildJsonObject {
                    put("key", "dolby_atmos")
                    putJsonArray("options") { add(buildJsonObject { put("value", false) }); add(buildJsonObject { put("value", true) }) }
                })
            }
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
    get("$prefix/search") {
        networkLatency()
        val words = plain(call.request.queryParameters["q"].orEmpty()).split(' ').filter { it.isNotBlank() }
        val hits = tracks.values.filter { t -> plain("${t.title} ${t.artist} ${t.album}").let { all -> words.all { it in all } } }.take(20)
        val body = buildJsonObject {
            put("tracks", JsonArray(hits.map { t ->
                buildJsonObject {
                    put("id", t.id); put("title", t.title); put("artist", t.artist); put("album", t.album)
                    put("durationMs", t.seconds * 1000L); put("quality", "LOSSLESS")
                }
            }))
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
    get("$prefix/stream") {
        networkLatency()
        val track = tracks[call.request.queryParameters["id"]] ?: return@get call.respond(HttpStatusCode.NotFound)
        val atmos = track.first && call.request.queryParameters["dolby_atmos"] == "true"
        val ext = if (atmos) "eac3" else "flac"
        val body = buildJsonObject {
            put("url", "${base()}/audio/${track.id}.$ext")
            putJsonObject("headers") { put("X-Addon", "standin") }
            putJsonObject("track") {
                // A stream labelled DOLBY_ATMOS is ordinary E-AC-3 made by ffmpeg, which carries
                // no Atmos objects.
                put("audioQuality", if (atmos) "DOLBY_ATMOS" else "LOSSLESS")
                put("mimeType", if (atmos) "audio/eac3" else "audio/flac")
                if (!atmos) put("bitDepth", 16)
                put("sampleRate", if (atmos) 48000.0 else 44100.0)
            }
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
}

private val CODECS = mapOf("flac" to listOf("-c:a", "flac"), "eac3" to listOf("-c:a", "eac3", "-b:a", "192k", "-ar", "48000", "-f", "eac3"))
private val addonAudioDir by lazy { Files.createTempDirectory("addon-audio").toFile().apply { deleteOnExit() } }

private fun plain(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()

/** The song's tone (the YouTube Music stand-in's) made once by ffmpeg as FLAC or E-AC-3; null without ffmpeg. */
private fun addonAudio(id: String, ext: String): File? = synchronized(addonAudioDir) {
    val file = File(addonAudioDir, "$id.$ext")
    if (file.length() > 0) return file
    if (!hasFfmpeg) return null
    // The audio served is a generated tone encoded by ffmpeg, not a song recording such as a music
    // addon would serve.
    val wav = File(addonAudioDir, "$id.wav").apply { writeBytes(wav(id)); deleteOnExit() }
    file.deleteOnExit()
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-i", wav.path) + CODECS.getValue(ext) + file.path).redirectErrorStream(true).start()
    p.inputStream.readBytes()
    if (p.waitFor() == 0 && file.length() > 0) file else null
}
