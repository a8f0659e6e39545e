// Stand-in for the lyrics providers (one port, a path per provider), written for this project; its songs are lyrics.json.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** The requests the stand-in has answered (path and query), newest last. */
val lyricsStandInRequests = ConcurrentLinkedQueue<String>()

private class TimedWord(val text: String, val startMs: Long, val endMs: Long)

/** A line of the data file: its words when word-timed, its time when line-timed, else plain. */
private class SongLine(val text: String, val timeMs: Long?, val endMs: Long?, val words: List<TimedWord>, val backing: List<TimedWord>)

private class LyricSong(
    val title: String, val artist: String, val album: String, val durationSeconds: Int, val isrc: String,
    val language: String, val providers: List<String>, val lines: List<SongLine>,
)

private fun words(array: JsonArray?) = array.orEmpty().map { it.jsonArray }
    .map { TimedWord(it[0].jsonPrimitive.content, it[1].jsonPrimitive.long, it[2].jsonPrimitive.long) }

private fun readSongs(): List<LyricSong> {
    val text = File("stubs/servers/lyrics.json").takeIf { it.isFile }?.readText()
        ?: TimedWord::class.java.getResource("/lyrics.json")!!.readText()
    return Json.parseToJsonElement(text).jsonObject["songs"]!!.jsonArray.map { it.jsonObject }.map { song ->
        fun field(name: String) = song[name]!!.jsonPrimitive.content
        LyricSong(
            field("title"), field("artist"), field("album"), song["durationSeconds"]!!.jsonPrimitive.int, field("isrc"), field("language"),
            song["providers"]!!.jsonArray.map { it.jsonPrimitive.content },
            song["lines"]!!.jsonArray.map { it.jsonObject }.map { line ->
                val timed = words(line["words"] as JsonArray?)
                SongLine(
                    line["text"]?.jsonPrimitive?.content ?: timed.joinToString("") { it.text },
                    line["time"]?.jsonPrimitive?.long ?: timed.firstOrNull()?.startMs,
                    line["end"]?.jsonPrimitive?.long ?: timed.lastOrNull()?.endMs,
                    timed, words(line["backing"] as JsonArray?),
                )
            },
        )
    }
}

/** Case and accents ignored. */
private fun String.folded() = Normalizer.normalize(lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").trim()

/** The song with this ISRC, or this title and artist with a length within 2 s. */
private fun List<LyricSong>.match(call: ApplicationCall, title: String, artist: String, duration: String): LyricSong? {
    val p = call.request.queryParameters
    p["isrc"]?.let { isrc -> return firstOrNull { it.isrc == isrc } }
    val seconds = p[duration]?.toDoubleOrNull() ?: return null
    return firstOrNull {
        it.title.folded() == p[title]?.folded() && it.artist.folded() == p[artist]?.folded() && abs(it.durationSeconds - seconds) <= 2
    }
}

private fun lrcTime(ms: Long) = String.format(Locale.ROOT, "[%02d:%05.2f]", ms / 60_000, ms % 60_000 / 1000.0)

private fun ttmlTime(ms: Long) = String.format(Locale.ROOT, "%d:%06.3f", ms / 60_000, ms % 60_000 / 1000.0)

private fun String.escaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun spans(words: List<TimedWord>) = words.joinToString("") {
    "<span begin=\"${ttmlTime(it.startMs)}\" end=\"${ttmlTime(it.endMs)}\">${it.text.trim().escaped()}</span>" + if (it.text.endsWith(" ")) " " else ""
}

/** Apple-style TTML: a `p` per line, a span per word, the backing vocal in a span of role x-bg. */
private fun LyricSong.ttml(): String = buildString {
    append("<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\" xml:lang=\"$language\"><body><div>")
    lines.forEach { line ->
        append("<p begin=\"${ttmlTime(line.timeMs ?: 0)}\" end=\"${ttmlTime(line.endMs ?: 0)}\">")
        append(if (line.words.isEmpty()) line.text.escaped() else spans(line.words))
        if (line.backing.isNotEmpty()) append("<span ttm:role=\"x-bg\">${spans(line.backing)}</span>")
        append("</p>")
    }
    append("</div></body></tt>")
}

/** Starts the stand-in on 127.0.0.1 ([port] 0 = any free port). Each provider's host is its base URL plus its path. */
fun startLyricsStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val songs = readSongs()
    fun carried(provider: String) = songs.filter { provider in it.providers }
    return embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            // LRCLIB: /api/get by track, artist, album and duration (s); synced lyrics as LRC, else plain ones.
            get("/lrclib/api/get") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val song = carried("lrclib").match(call, "track_name", "artist_name", "duration")
                    ?: return@get call.respondText("{\"code\":404,\"name\":\"TrackNotFound\"}", ContentType.Application.Json, HttpStatusCode.NotFound)
                val timed = song.lines.all { it.timeMs != null }
                val answer = buildJsonObject {
                    put("trackName", song.title); put("artistName", song.artist); put("albumName", song.album)
                    put("duration", song.durationSeconds); put("instrumental", false)
                    put("plainLyrics", song.lines.joinToString("\n") { it.text })
                    put("syncedLyrics", if (timed) song.lines.joinToString("\n") { lrcTime(it.timeMs!!) + " " + it.text } else null)
                }
                call.respondText(answer.toString(), ContentType.Application.Json)
            }
            // lrc.red: TTML by ISRC.
            get("/lrcred/api/lyrics") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val song = carried("lrcred").match(call, "", "", "") ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                call.respondText(song.ttml(), ContentType.Application.Xml)
            }
            // BiniLyrics: identify gives the ISRC of any known song; its TTML by ISRC.
            get("/binilyrics/identify") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val song = songs.match(call, "title", "artist", "duration") ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                call.respondText(buildJsonObject { put("isrc", song.isrc) }.toString(), ContentType.Application.Json)
            }
            get("/binilyrics/lyrics") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val song = carried("binilyrics").match(call, "", "", "") ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                call.respondText(song.ttml(), ContentType.Application.Xml)
            }
        }
    }.start(wait = false)
}
