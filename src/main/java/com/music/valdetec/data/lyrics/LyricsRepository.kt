package com.music.valdetec.data.lyrics

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.StringReader
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Where lyrics come from: one request and one reader per source. Each host is read from `wiwymusic.<host>.url`,
 * its default the provider's public address.
 */
object LyricsRepository {
    /** Lyrics as one source gave them. */
    class Result(val source: LyricsSource, val lines: List<LyricLine>)

    /** The ISRC known for each video, from identification. */
    val isrcs: MutableMap<String, String> = ConcurrentHashMap()

    private val http = HttpClient(CIO)

    internal fun host(name: String, default: String): String = System.getProperty("wiwymusic.$name.url", default).trimEnd('/')

    internal fun query(vararg params: Pair<String, Any>): String =
        params.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value.toString(), Charsets.UTF_8)}" }

    /** One GET: the body, null when the provider has nothing (404); any other failure throws. */
    internal suspend fun download(url: String): String? {
        val response = http.get(url)
        if (response.status == HttpStatusCode.NotFound) return null
        check(response.status.isSuccess()) { "Lyrics provider answered ${response.status} for $url" }
        return response.bodyAsText()
    }

    /**
     * The documents of one search: each URL is fetched once, however many sources read it. The fetches run in the
     * search's [scope]; a failure is thrown to the source that reads it, not to the search.
     */
    class SharedDocuments(private val scope: CoroutineScope) {
        private val documents = ConcurrentHashMap<String, Deferred<kotlin.Result<String?>>>()

        suspend fun lyricsGet(url: String): String? =
            documents.computeIfAbsent(url) { scope.async(Dispatchers.IO) { runCatching { download(url) } } }.await().getOrThrow()

        fun cancel() = documents.values.forEach { it.cancel() }
    }

    /** Identifies the recording once, only when a source that matches on it (lrc.red, BiniLyrics) is searched. */
    suspend fun identify(
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String?,
        sources: List<LyricsSource>,
    ): BiniLyrics.Hit? {
        if (LyricsSource.LRC_RED !in sources && LyricsSource.BINI_LYRICS !in sources) return null
        return identifyHit(title, artist, durationMs, album.orEmpty())
            ?.also { hit -> hit.isrc?.takeIf { it.isNotBlank() }?.let { isrcs[videoId] = it } }
    }

    /** One source's lyrics; a source that fails counts as having none, so it never fails the search. */
    suspend fun searchOne(
        source: LyricsSource,
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String?,
        isrc: String?,
        hit: BiniLyrics.Hit?,
        shared: SharedDocuments,
    ): Result? = racingLyrics(source, videoId, title, artist, durationMs, album.orEmpty(), isrc.orEmpty(), hit, shared, null, null, null)

    /** The source's answer for the song ([recording] is its ISRC, or empty), or null when it has none or no client. */
    suspend fun fetch(
        source: LyricsSource,
        videoId: String,
        title: String,
        artist: String,
        durationMs: Long,
        album: String,
        recording: String,
        hit: BiniLyrics.Hit?,
        get: suspend (String) -> String?,
    ): String? = when (source) {
        LyricsSource.LRC_RED -> recording.takeIf { it.isNotBlank() }
            ?.let { get("${host("lrcred", "https://lrc.red")}/api/lyrics?${query("isrc" to it)}") }
        // Once the video's ISRC is known no identification runs, so BiniLyrics is asked by that ISRC.
        LyricsSource.BINI_LYRICS -> (hit?.isrc ?: recording).takeIf { it.isNotBlank() }
            ?.let { get("${BiniLyrics.base}/lyrics?${query("isrc" to it)}") }
        LyricsSource.BETTER_LYRICS, LyricsSource.BETTER_LYRICS_PORTATO -> get(
            "${host("betterlyrics", "https://lyrics-api.boidu.dev")}/getLyrics?${songQuery(title, artist, album, durationMs)}" +
                if (source == LyricsSource.BETTER_LYRICS_PORTATO) "&timing=qq" else "",
        )
        LyricsSource.UNISON -> get("${host("unison", "https://unison.boidu.dev")}/lyrics?${songQuery(title, artist, album, durationMs)}")
        LyricsSource.PAXSENIX, LyricsSource.PAXSENIX_SPOTIFY, LyricsSource.PAXSENIX_MUSIXMATCH -> {
            // Without a key the keyed two read the keyless answer, the same URL, so it is fetched once.
            val key = System.getProperty("wiwymusic.paxsenix.key").orEmpty()
            val kind = when {
                source == LyricsSource.PAXSENIX || key.isBlank() -> "apple"
                source == LyricsSource.PAXSENIX_SPOTIFY -> "spotify"
                else -> "musixmatch"
            }
            get("${host("paxsenix", "https://api.paxsenix.org")}/$kind?${songQuery(title, artist, album, durationMs)}" + if (kind == "apple") "" else "&key=$key")
        }
        LyricsSource.LYRICS_PLUS -> get(
            "${host("lyricsplus", "https://lyricsplus.prjktla.workers.dev")}/v2/lyrics/get?${songQuery(title, artist, album, durationMs)}",
        )
        LyricsSource.KUGOU -> get("${host("kugou", "https://lyrics.kugou.com")}/lyrics?${songQuery(title, artist, null, durationMs)}")
        LyricsSource.MUSIXMATCH -> get("${host("musixmatch", "https://apic-desktop.musixmatch.com")}/lyrics?${songQuery(title, artist, null, durationMs)}")
        LyricsSource.LRCLIB -> get(
            "${host("lrclib", "https://lrclib.net")}/api/get?" +
                query("track_name" to title, "artist_name" to artist, "album_name" to album, "duration" to durationMs / 1000),
        )
        LyricsSource.GENIUS -> get("${host("genius", "https://genius.com")}/api/search?${query("q" to "$title $artist")}")
            ?.let { Json.parseToJsonElement(it).jsonObject["response"]?.jsonObject?.get("hits")?.jsonArray?.firstOrNull() }
            ?.jsonObject?.get("result")?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull?.let { get(it) }
        LyricsSource.YOUTUBE_MUSIC -> InnertubeParser.parseLyricsBrowseId(Innertube.next(videoId))
            ?.let { InnertubeParser.parseLyrics(Innertube.browse(it)) }
        LyricsSource.YOUTUBE_TRANSCRIPT -> InnertubeParser.parseCaptionTracks(Innertube.player(videoId)).firstOrNull()?.let { get(it) }
        else -> null
    }

    /** Title, artist, album (when given) and length in seconds, as plain parameters. */
    private fun songQuery(title: String, artist: String, album: String?, durationMs: Long): String =
        query(*listOfNotNull("title" to title, "artist" to artist, album?.let { "album" to it }, "duration" to durationMs / 1000).toTypedArray())

    /** The lines read from a source's answer in that source's form; null when it holds none. */
    fun result(source: LyricsSource, document: String): Result? {
        val lines = when (source) {
            LyricsSource.LRC_RED, LyricsSource.BINI_LYRICS, LyricsSource.BETTER_LYRICS, LyricsSource.BETTER_LYRICS_PORTATO,
            LyricsSource.UNISON, LyricsSource.PAXSENIX, LyricsSource.PAXSENIX_SPOTIFY, LyricsSource.PAXSENIX_MUSIXMATCH -> ttmlLines(document)
            LyricsSource.LYRICS_PLUS -> lyricsPlusLines(document)
            LyricsSource.LRCLIB -> lrclibLines(document)
            LyricsSource.KUGOU, LyricsSource.MUSIXMATCH -> lrcLines(document)
            LyricsSource.GENIUS -> plainLines(geniusText(document))
            LyricsSource.YOUTUBE_MUSIC -> plainLines(document)
            LyricsSource.YOUTUBE_TRANSCRIPT -> captionLines(document)
            else -> emptyList()
        }
        return lines.takeIf { it.isNotEmpty() }?.let { Result(source, it) }
    }

    /** LRCLIB's JSON: its synced lyrics (LRC) when it has them, else its plain lyrics. */
    private fun lrclibLines(document: String): List<LyricLine> {
        val answer = Json.parseToJsonElement(document).jsonObject
        if (answer["instrumental"]?.jsonPrimitive?.booleanOrNull == true) return emptyList()
        answer["syncedLyrics"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return lrcLines(it) }
        return plainLines(answer["plainLyrics"]?.jsonPrimitive?.contentOrNull.orEmpty())
    }

    /** Untimed text: a line per non-blank line. */
    private fun plainLines(text: String): List<LyricLine> = text.lines().filter { it.isNotBlank() }.map { LyricLine(0, it.trim()) }

    /**
     * LyricsPlus's JSON: `lyrics`, each with `time` and `duration` (ms) and `text`, and, when word-timed, its
     * `syllabus` (the same per syllable, `isBackground` for the backing vocal).
     */
    private fun lyricsPlusLines(document: String): List<LyricLine> {
        fun JsonObject.ms(key: String) = this[key]?.jsonPrimitive?.longOrNull ?: 0L
        fun JsonObject.text() = this["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun line(time: Long, end: Long, text: String, words: List<LyricWord>, backing: LyricLine? = null) =
            LyricLine(time, text, end, isWordSynced = words.isNotEmpty(), words = words, backing = backing)
        return Json.parseToJsonElement(document).jsonObject["lyrics"]?.jsonArray.orEmpty().map { it.jsonObject }.map { entry ->
            val (background, sung) = entry["syllabus"]?.jsonArray.orEmpty().map { it.jsonObject }
                .partition { it["isBackground"]?.jsonPrimitive?.booleanOrNull == true }
            fun words(syllables: List<JsonObject>) = syllables.map { LyricWord(it.text(), it.ms("time"), it.ms("time") + it.ms("duration")) }
            val backing = words(background).takeIf { it.isNotEmpty() }
                ?.let { w -> line(w.first().startMs, w.last().endMs, w.joinToString("") { it.text }.trim(), w) }
            line(entry.ms("time"), entry.ms("time") + entry.ms("duration"), entry.text().trim(), words(sung), backing)
        }.filter { it.text.isNotBlank() }
    }

    /** A Genius song page's lyrics: its lyrics containers' text, a line per break. */
    private fun geniusText(page: String): String =
        Regex("""<div[^>]*data-lyrics-container="true"[^>]*>(.*?)</div>""", RegexOption.DOT_MATCHES_ALL).findAll(page)
            .joinToString("\n") { it.groupValues[1] }.replace(Regex("<br\\s*/?>"), "\n").replace(Regex("<[^>]+>"), "")
            .replace("&quot;", "\"").replace("&#x27;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /** YouTube timed text: a `text` per caption, `start` and `dur` in seconds. */
    private fun captionLines(document: String): List<LyricLine> {
        val factory = DocumentBuilderFactory.newInstance()
        val texts = factory.newDocumentBuilder().parse(InputSource(StringReader(document))).getElementsByTagName("text")
        return (0 until texts.length).map { texts.item(it) as Element }.map {
            val start = (it.getAttribute("start").toDouble() * 1000).roundToLong()
            LyricLine(start, it.textContent.replace(Regex("\\s+"), " ").trim(), start + (it.getAttribute("dur").toDouble() * 1000).roundToLong())
        }.filter { it.text.isNotEmpty() }
    }

    private val lrcTag = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")

    /** LRC: each line runs from its tag until the next line's. */
    internal fun lrcLines(lrc: String): List<LyricLine> {
        val timed = lrc.lines().flatMap { line ->
            val text = line.replace(lrcTag, "").trim()
            lrcTag.findAll(line).map { tag ->
                (tag.groupValues[1].toLong() * 60_000 + (tag.groupValues[2].toDouble() * 1000).roundToLong()) to text
            }.toList()
        }.sortedBy { it.first }
        return timed.mapIndexed { i, (time, text) -> LyricLine(time, text, timed.getOrNull(i + 1)?.first ?: time) }
    }

    /** TTML: a `p` per line; its timed spans are words, and a span of role x-bg is the backing line. */
    internal fun ttmlLines(ttml: String): List<LyricLine> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val document = factory.newDocumentBuilder().parse(InputSource(StringReader(ttml)))
        val paragraphs = document.getElementsByTagNameNS("*", "p")
        return (0 until paragraphs.length).map { ttmlLine(paragraphs.item(it) as Element) }
    }

    private fun ttmlLine(element: Element): LyricLine {
        val words = mutableListOf<LyricWord>()
        var backing: LyricLine? = null
        val text = StringBuilder()
        val children = element.childNodes
        for (i in 0 until children.length) {
            val node = children.item(i)
            val span = node as? Element
            when {
                span != null && (0 until span.attributes.length).any { span.attributes.item(it).let { a -> a.localName == "role" && a.nodeValue == "x-bg" } } ->
                    backing = ttmlLine(span)
                span != null && span.hasAttribute("begin") -> {
                    words += LyricWord(span.textContent, ttmlTime(span.getAttribute("begin")), ttmlTime(span.getAttribute("end")))
                    text.append(span.textContent)
                }
                node.nodeType == Node.TEXT_NODE || span != null -> {
                    val loose = if (node.textContent.isBlank()) " " else node.textContent
                    if (words.isNotEmpty()) words[words.lastIndex] = words.last().let { it.copy(text = it.text + loose) }
                    text.append(loose)
                }
            }
        }
        val start = element.getAttribute("begin").takeIf { it.isNotEmpty() }?.let(::ttmlTime) ?: words.firstOrNull()?.startMs ?: 0L
        val end = element.getAttribute("end").takeIf { it.isNotEmpty() }?.let(::ttmlTime) ?: words.lastOrNull()?.endMs ?: start
        return LyricLine(
            start, text.toString().trim(), end, isWordSynced = words.isNotEmpty(),
            words = words.map { it.copy(text = it.text.replace(Regex("\\s+"), " ")) }, backing = backing,
        )
    }

    /** A TTML time: `12.5s`, `1:02.345` or `0:01:02.345`. */
    private fun ttmlTime(value: String): Long {
        if (value.endsWith("s")) return (value.dropLast(1).toDouble() * 1000).roundToLong()
        return (value.split(':').fold(0.0) { total, part -> total * 60 + part.toDouble() } * 1000).roundToLong()
    }
}

/** BiniLyrics: identifies a recording (its ISRC) from title, artist, length and album, and serves its timings. */
object BiniLyrics {
    class Hit(val isrc: String?)

    internal val base: String get() = LyricsRepository.host("binilyrics", "https://binilyrics.com")

    suspend fun identify(title: String, artist: String, durationMs: Long, album: String): Hit? {
        val answer = LyricsRepository.download(
            "$base/identify?" + LyricsRepository.query("title" to title, "artist" to artist, "album" to album, "duration" to durationMs / 1000),
        ) ?: return null
        return Hit(Json.parseToJsonElement(answer).jsonObject["isrc"]?.jsonPrimitive?.contentOrNull)
    }
}

private val titleNoise = Regex("""\s*[(\[][^)\]]*(official|oficial|video|audio|lyric|letra|visuali[sz]er|remaster)[^)\]]*[)\]]""", RegexOption.IGNORE_CASE)
private val featuring = Regex("""\s+[(\[]?(feat\.?|ft\.?|featuring)\s.*$""", RegexOption.IGNORE_CASE)

/** The title as lyrics providers know it: without video or audio marks and featured artists. */
fun String.forLyricsSearch(): String = replace(titleNoise, "").replace(featuring, "").trim()

/** The main artist alone, as lyrics providers list it. */
fun String.artistForLyricsSearch(): String =
    replace(featuring, "").split(", ", " & ", " x ", " X ").first().trim()
