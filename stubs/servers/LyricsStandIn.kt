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
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The requests the stand-in has answered (path and query), newest last. */
val lyricsStandInRequests = ConcurrentLinkedQueue<String>()

internal class TimedWord(val text: String, val startMs: Long, val endMs: Long)

/** A line of the data file: its words when word-timed, its time when line-timed, else plain. */
internal class SongLine(val text: String, val timeMs: Long?, val endMs: Long?, val words: List<TimedWord>, val backing: List<TimedWord>)

internal class LyricSong(
    val title: String, val artist: String, val album: String, val durationSeconds: Int, val isrc: String,
    val language: String, val providers: List<String>, val lines: List<SongLine>,
)

private fun words(array: JsonArray?) = array.orEmpty().map { it.jsonArray }
    .map { TimedWord(it[0].jsonPrimitive.content, it[1].jsonPrimitive.long, it[2].jsonPrimitive.long) }

/** The songs of lyrics.json (working dir, else the classpath root). */
internal val lyricSongs: List<LyricSong> by lazy {
    val text = File("stubs/servers/lyrics.json").takeIf { it.isFile }?.readText()
        ?: TimedWord::class.java.getResource("/lyrics.json")!!.readText()
    Json.parseToJsonElement(text).jsonObject["songs"]!!.jsonArray.map { it.jsonObject }.map { song ->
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

/** The song that [provider] carries under this title and artist. */
internal fun carriedLyrics(provider: String, title: String, artist: String): LyricSong? =
    lyricSongs.firstOrNull { provider in it.providers && it.title.folded() == title.folded() && it.artist.folded() == artist.folded() }

/** The song with this ISRC, or this title and artist with a length within 2 s. */
private fun List<LyricSong>.match(call: ApplicationCall, title: String, artist: String, duration: String): LyricSong? {
    val p = call.request.queryParameters
    p["isrc"]?.let { isrc -> return firstOrNull { it.isrc == isrc } }
    val seconds = p[duration]?.toDoubleOrNull() ?: return null
    return firstOrNull {
        it.title.folded() == p[title]?.folded() && it.artist.folded() == p[artist]?.folded() && abs(it.durationSeconds - seconds) <= 2
    }
}

/** The song's lines as LRC, each tagged with its start. */
private fun LyricSong.lrc() = lines.joinToString("\n") { lrcTime(it.timeMs!!) + " " + it.text }

/** YouTube timed text: a `text` per line, its start and length in seconds. */
internal fun LyricSong.timedText(): String = lines.joinToString("", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><transcript>", "</transcript>") {
    String.format(Locale.ROOT, "<text start=\"%.3f\" dur=\"%.3f\">%s</text>", it.timeMs!! / 1000.0, (it.endMs!! - it.timeMs) / 1000.0, it.text.escaped())
}

/** LyricsPlus's JSON: a line's time and duration (ms), its text and, word-timed, its syllables. */
private fun LyricSong.lyricsPlus(): String = buildJsonObject {
    fun JsonArrayBuilder.syllables(words: List<TimedWord>, background: Boolean) = words.forEach { w ->
        addJsonObject { put("time", w.startMs); put("duration", w.endMs - w.startMs); put("text", w.text); put("isBackground", background) }
    }
    put("type", if (lines.any { it.words.isNotEmpty() }) "Word" else "Line")
    putJsonArray("lyrics") {
        lines.forEach { line ->
            addJsonObject {
                put("time", line.timeMs); put("duration", line.endMs!! - line.timeMs!!); put("text", line.text)
                if (line.words.isNotEmpty()) putJsonArray("syllabus") { syllables(line.words, false); syllables(line.backing, true) }
            }
        }
    }
}.toString()

/** A Genius song page: its lyrics in one container, a `br` per line. */
private fun LyricSong.geniusPage() = "<html><head><title>${title.escaped()} Lyrics</title></head><body>" +
    "<div data-lyrics-container=\"true\" class=\"Lyrics\">${lines.joinToString("<br/>") { it.text.escaped() }}</div></body></html>"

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
    val songs = lyricSongs
    var base = ""
    /** A provider's path: the song it carries that the request names, else 404 (`timing=qq` asks Portato). */
    fun Route.provider(path: String, name: String, title: String = "title", artist: String = "artist", duration: String = "duration",
                       answer: suspend ApplicationCall.(LyricSong) -> Unit) = get(path) {
        lyricsStandInRequests += call.request.uri
        networkLatency()
        val carrier = if (call.request.queryParameters["timing"] == "qq") "portato" else name
        val song = songs.filter { carrier in it.providers }.match(call, title, artist, duration)
            ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
        call.answer(song)
    }
    suspend fun ApplicationCall.ttml(song: LyricSong) = respondText(song.ttml(), ContentType.Application.Xml)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            // LRCLIB: /api/get by track, artist, album and duration (s); synced lyrics as LRC, else plain ones.
            provider("/lrclib/api/get", "lrclib", "track_name", "artist_name") { song ->
                val timed = song.lines.all { it.timeMs != null }
                val answer = buildJsonObject {
                    put("trackName", song.title); put("artistName", song.artist); put("albumName", song.album)
                    put("duration", song.durationSeconds); put("instrumental", false)
                    put("plainLyrics", song.lines.joinToString("\n") { it.text })
                    put("syncedLyrics", if (timed) song.lrc() else null)
                }
                respondText(answer.toString(), ContentType.Application.Json)
            }
            // lrc.red and BiniLyrics: TTML by ISRC; BiniLyrics's identify gives the ISRC of any known song.
            provider("/lrcred/api/lyrics", "lrcred") { ttml(it) }
            provider("/binilyrics/lyrics", "binilyrics") { ttml(it) }
            get("/binilyrics/identify") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val song = songs.match(call, "title", "artist", "duration") ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                call.respondText(buildJsonObject { put("isrc", song.isrc) }.toString(), ContentType.Application.Json)
            }
            // BetterLyrics (Portato with timing=qq), Unison and PaxSenix: TTML by title, artist, album and duration.
            provider("/betterlyrics/getLyrics", "betterlyrics") { ttml(it) }
            provider("/unison/lyrics", "unison") { ttml(it) }
            provider("/paxsenix/apple", "paxsenix") { ttml(it) }
            listOf("spotify", "musixmatch").forEach { kind ->
                provider("/paxsenix/$kind", "paxsenix") { song ->
                    if (request.queryParameters["key"].isNullOrBlank()) respondText("", status = HttpStatusCode.Unauthorized) else ttml(song)
                }
            }
            provider("/lyricsplus/v2/lyrics/get", "lyricsplus") { respondText(it.lyricsPlus(), ContentType.Application.Json) }
            // KuGou and Musixmatch: LRC by title, artist and duration.
            provider("/kugou/lyrics", "kugou") { respondText(it.lrc()) }
            provider("/musixmatch/lyrics", "musixmatch") { respondText(it.lrc()) }
            // Genius: a search over title and artist, whose hits link the song's page.
            get("/genius/api/search") {
                lyricsStandInRequests += call.request.uri
                networkLatency()
                val q = call.request.queryParameters["q"].orEmpty().folded()
                val hits = songs.filter { "genius" in it.providers && it.title.folded() in q && it.artist.folded() in q }
                val answer = buildJsonObject {
                    putJsonObject("response") {
                        putJsonArray("hits") {
                            hits.forEach { song ->
                                addJsonObject {
                                    put("type", "song")
                                    putJsonObject("result") {
                                        put("title", song.title); putJsonObject("primary_artist") { put("name", song.artist) }
                                        put("url", "$base/genius/songs/${song.isrc}")
                                    }
                                }
                            }
                        }
                    }
                }
                call.respondText(answer.toString(), ContentType.Application.Json)
            }
            get("/genius/songs/{isrc}") {
                lyricsStandInRequests += call.request.uri
                val song = songs.firstOrNull { "genius" in it.providers && it.isrc == call.parameters["isrc"] }
                    ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
                call.respondText(song.geniusPage(), ContentType.Text.Html)
            }
        }
    }.start(wait = false)
    base = server.baseUrl()
    return server
}
