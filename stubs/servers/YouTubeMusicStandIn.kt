// Stand-in for YouTube Music's InnerTube API (WEB_REMIX, /youtubei/v1), written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.text.Normalizer
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Starts the stand-in on 127.0.0.1 ([port] 0 = any free port) and returns it running.
 * The catalogue is read from `stubs/servers/ytm-catalogue.json` (working dir), else from the classpath root.
 */
fun startYouTubeMusicStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val text = File("stubs/servers/ytm-catalogue.json").takeIf { it.isFile }?.readText()
        ?: Fail::class.java.getResource("/ytm-catalogue.json")!!.readText()
    val ytm = Ytm(Json.parseToJsonElement(text).jsonObject)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            post("/youtubei/v1/{ep...}") {
                // The body's client context and any key query parameter are never checked, so an
                // empty or missing body is still answered. InnerTube rejects a request that has no
                // client context.
                val body = call.receiveText().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                val query = call.request.queryParameters
                networkLatency()
                val (code, json) = ytm.api(call.parameters.getAll("ep")!!.joinToString("/"), body,
                    call.request.headers[HttpHeaders.Cookie], query["continuation"] ?: query["ctoken"])
                call.respondText(json.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(code))
            }
            // The sign-in host: a form for a name and an email; the user of that email gets its SAPISID cookie.
            get("/") {
                val name = ytm.signedIn(call.request.headers[HttpHeaders.Cookie])?.name
                call.respondText(if (name != null) "<html><body><p>Sesión iniciada como $name</p></body></html>" else SIGN_IN_FORM, ContentType.Text.Html)
            }
            post("/signin") {
                val form = call.receiveParameters()
                val key = ytm.signIn(form["name"].orEmpty(), form["email"].orEmpty())
                call.response.header(HttpHeaders.SetCookie, "SAPISID=$key; Path=/")
                call.respondRedirect("/")
            }
            get("/getAccountSwitcherEndpoint") {
                val (code, json) = ytm.api("getAccountSwitcherEndpoint", JsonObject(emptyMap()), call.request.headers[HttpHeaders.Cookie], null)
                call.respondText((if (code == 200) ")]}'\n" else "") + json, ContentType.Application.Json, HttpStatusCode.fromValue(code))
            }
            get("/audio/{name}") {
                val name = call.parameters["name"]!!
                val id = name.substringBeforeLast('.')
                val f = FORMATS.firstOrNull { it.ext == name.substringAfterLast('.') }
                val bytes = f?.takeIf { id in ytm.tracks }?.let { audio(id, it) }?.readBytes()
                    ?: return@get call.respond(HttpStatusCode.NotFound)
                val type = ContentType.parse(f.mime.substringBefore(';'))
                call.respondRanged(bytes, type)
            }
            // A caption track's timed text: the lines of the song that lyrics.json gives YouTube's captions.
            get("/api/timedtext") {
                val t = ytm.tracks[call.request.queryParameters["v"]]
                val song = t?.let { carriedLyrics("youtubecaptions", it.title, it.artist.name) } ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondText(song.timedText(), ContentType.Text.Xml)
            }
            get("/img/{name}") {
                val name = call.parameters["name"]!!
                // Only the width of a =wN-hN suffix (or the s query parameter) sets the size, and
                // the height is ignored. The tile is always square and one colour, clamped to
                // 1..2048, and 226 when no size is given, so x.png=w60-h90 gives 60×60. YouTube's
                // image host serves the artwork at the asked width and height.
                val size = (Regex("=w(\\d+)").find(name)?.groupValues?.get(1) ?: call.request.queryParameters["s"])?.toIntOrNull()
                call.respondBytes(png(name.substringBefore(".png"), (size ?: 226).coerceIn(1, 2048)), ContentType.Image.PNG)
            }
        }
    }.start(wait = false)
    ytm.base = server.baseUrl()
    return server
}

/** Answers [bytes], or the part a Range header asks for. */
internal suspend fun ApplicationCall.respondRanged(bytes: ByteArray, type: ContentType) {
    response.header(HttpHeaders.AcceptRanges, "bytes")
    // Only one bytes=start-end range is honoured; a multi-range or malformed header gets the whole
    // body with 200, which HTTP allows in place of a multipart reply. For example, bytes=-500 on
    // 4096 bytes gives 3596-4095, and bytes=5000- gives 416.
    val range = request.headers[HttpHeaders.Range]?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        ?: return respondBytes(bytes, type)
    val (a, b) = range.destructured
    val start = if (a.isEmpty()) maxOf(0, bytes.size - (b.toIntOrNull() ?: 0)) else a.toInt()
    val end = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
    if (start > end) {
        response.header(HttpHeaders.ContentRange, "bytes */${bytes.size}")
        return respond(HttpStatusCode.RequestedRangeNotSatisfiable)
    }
    response.header(HttpHeaders.ContentRange, "bytes $start-$end/${bytes.size}")
    respondBytes(bytes.copyOfRange(start, end + 1), type, HttpStatusCode.PartialContent)
}

private class Artist(val id: String, val name: String) {
    val albums = ArrayList<Album>()
    val videos = ArrayList<Track>()
    val songs get() = albums.flatMap { it.tracks }
}

private class Album(val id: String, val title: String, val year: Int, val single: Boolean, val artist: Artist) {
    val tracks = ArrayList<Track>()
    val pid get() = "OLAK5uy_" + id.removePrefix("MPREb_")
    val kind get() = if (single) "Single" else "Album"
}

/** A song, or a music video when [album] is null. */
private class Track(val id: String, val title: String, val artist: Artist, val album: Album?, val seconds: Int) {
    val thumb get() = album?.id ?: id
}

/** Entries are (setVideoId, track). [ownerKey] is set on playlists a user made. */
private class Playlist(val id: String, var title: String, val owner: String, val ownerKey: String? = null, val tracks: MutableList<Pair<String, Track>> = ArrayList())

private class Mood(val title: String, val params: String, val color: Long, val shelves: List<Pair<String, List<String>>>)

/** One signed-in user's state. Song lists are newest first. */
private class User(val key: String) {
    val liked = ArrayList<String>()
    val disliked = HashSet<String>()
    val library = ArrayList<String>()
    val history = ArrayList<String>()
    val saved = ArrayList<String>()
    val subs = LinkedHashSet<String>()
    val tag = "%04x".format(key.hashCode() and 0xffff)
    var name = "Listener $tag"
    var email = "listener$tag@example.com"
}

private const val SIGN_IN_FORM = """<html><body><form method="post" action="/signin">
<input name="name" placeholder="Nombre"> <input name="email" placeholder="Correo"> <button type="submit">Iniciar sesión</button>
</form></body></html>"""

private class Fail(val code: Int, val status: String, message: String) : Exception(message)

private fun bad(msg: String): Nothing = throw Fail(400, "INVALID_ARGUMENT", msg)
private fun nf(): Nothing = throw Fail(404, "NOT_FOUND", "Requested entity was not found.")

private const val PAGE = 10
private const val HOME_SLICE = 4
private val FILTERS = linkedMapOf(
    "Songs" to "EgWKAQIIAWoKEAkQBRAKEAMQBA==", "Videos" to "EgWKAQIQAWoKEAkQChAFEAMQBA==",
    "Albums" to "EgWKAQIYAWoKEAkQChAFEAMQBA==", "Artists" to "EgWKAQIgAWoKEAkQChAFEAMQBA==",
    "Playlists" to "EgWKAQIoAWoKEAkQChAFEAMQBA==",
)
private val SIGNED_IN = setOf("VLLM", "FEmusic_liked_videos", "FEmusic_history", "FEmusic_liked_playlists", "FEmusic_liked_albums", "FEmusic_library_corpus_artists")
private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::j))
    else -> error("not JSON: $v")
}

/** A JSON object; null values are left out. */
private fun o(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })
private fun tx(text: String, nav: JsonObject? = null) = o("text" to text, "navigationEndpoint" to nav)
private fun r(text: String) = o("runs" to listOf(tx(text)))
private val DOT = tx(" • ")
private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.strs(k: String) = (this[k] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
private fun JsonObject.arr(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()
private fun mmss(s: Int) = "%d:%02d".format(s / 60, s % 60)
/**
 * Continuation tokens here are URL-safe Base64 of NUL-joined parts ending in an offset, e.g.
 * token("pl", id, "10"), while YouTube's are opaque. A token that does not decode answers 400
 * through bad.
 */
private fun token(vararg parts: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(parts.joinToString("\u0000").toByteArray())
private fun untoken(t: String) = runCatching { String(Base64.getUrlDecoder().decode(t)).split('\u0000') }.getOrElse { bad("bad continuation") }
private fun conts(next: String?) = next?.let { listOf(o("nextContinuationData" to o("continuation" to it))) }
private fun <T> page(all: List<T>, from: Int, size: Int, vararg key: String): Pair<List<T>, String?> =
    all.drop(from).take(size) to (if (from + size < all.size) token(*key, "${from + size}") else null)

private class Ytm(root: JsonObject) {
    lateinit var base: String
    val artists = LinkedHashMap<String, Artist>()
    val albums = LinkedHashMap<String, Album>()
    val tracks = LinkedHashMap<String, Track>()
    val playlists = LinkedHashMap<String, Playlist>()
    val users = HashMap<String, User>()
    val moods: List<Pair<String, List<Mood>>>
    val home: List<Pair<String, List<String>>>
    var me: User? = null
    val keysByEmail = HashMap<String, String>()
    var serial = 0L

    init {
        fun track(s: JsonObject, a: Artist, al: Album?) = Track(s.str("videoId")!!, s.str("title")!!, a, al, s.str("durationSeconds")!!.toInt()).also { tracks[it.id] = it }
        fun shelves(l: List<JsonObject>) = l.map { it.str("title")!! to it.strs("items") }
        for (a in root.arr("artists")) {
            val artist = Artist(a.str("id")!!, a.str("name")!!).also { artists[it.id] = it }
            for (al in a.arr("albums")) {
                val album = Album(al.str("id")!!, al.str("title")!!, al.str("year")!!.toInt(), al.str("single") == "true", artist)
                albums[album.id] = album
                artist.albums += album
                al.arr("songs").forEach { album.tracks += track(it, artist, album) }
            }
            a.arr("videos").forEach { artist.videos += track(it, artist, null) }
        }
        for (p in root.arr("playlists")) {
            val pl = Playlist(p.str("id")!!, p.str("title")!!, p.str("owner")!!).also { playlists[it.id] = it }
            p.strs("songs").forEach { pl.tracks += setId() to tracks.getValue(it) }
        }
        moods = root.arr("moods").map { s -> s.str("title")!! to s.arr("items").map { Mood(it.str("title")!!, it.str("params")!!, it["color"]!!.jsonPrimitive.long, shelves(it.arr("shelves"))) } }
        home = shelves(root.arr("home"))
    }

    fun setId() = "%016X".format(++serial)
    fun user() = me ?: throw Fail(401, "UNAUTHENTICATED", "Request is missing required authentication credential.")
    fun track(id: String?) = tracks[id] ?: nf()
    fun albumOf(pid: String) = if (pid.startsWith("OLAK5uy_")) albums["MPREb_" + pid.removePrefix("OLAK5uy_")] else null

    /** Catalogue and users' playlists, plus the made-up ones: LM (liked), PLA+channel (an artist's songs), OLAK5uy_ (an album). */
    fun playlist(id: String): Playlist? {
        fun of(title: String, owner: String, key: String?, l: List<Track>) = Playlist(id, title, owner, key, l.mapTo(ArrayList()) { id.take(4) + it.id to it })
        return when {
            id == "LM" -> me?.let { u -> of("Liked music", u.name, u.key, u.liked.map { tracks.getValue(it) }) }
            id.startsWith("PLA") && id.drop(3) in artists -> artists[id.drop(3)]!!.let { of("${it.name}: songs", it.name, null, it.songs) }
            id.startsWith("OLAK5uy_") -> albumOf(id)?.let { of(it.title, it.artist.name, null, it.tracks) }
            else -> playlists[id]
        }
    }

    fun keyOf(cookie: String) = Regex("(?:^|;\\s*)SAPISID=([^;]*)").find(cookie)?.groupValues?.get(1) ?: cookie

    fun signedIn(cookie: String?): User? = synchronized(this) { cookie?.let { users[keyOf(it)] } }

    /** The key of the user of [email], made on first use with [name]. */
    fun signIn(name: String, email: String): String = synchronized(this) {
        // Any email gets an account on its first sign-in, with no password. The account is keyed
        // by the trimmed, lower-cased email, so " A@x " and "a@x" share one key, and a later
        // sign-in with a new name keeps the first name. Google sign-in requires credentials.
        keysByEmail.getOrPut(email.trim().lowercase()) {
            ("K" + (1..20).map { ALPHA.random() }.joinToString("")).also { key ->
                users[key] = User(key).also { u -> u.name = name.trim().ifEmpty { u.name }; u.email = email.trim() }
            }
        }
    }

    /** Answers one InnerTube call: (HTTP status, JSON). */
    fun api(ep: String, b: JsonObject, cookie: String?, queryCont: String?): Pair<Int, JsonElement> = synchronized(this) {
        // Any non-blank Cookie header signs the call in. The SAPISID value, or the whole header
        // when it has none, becomes the user key, and an unknown key silently gets a fresh empty
        // user; YouTube makes no account from an unknown cookie.
        me = cookie?.takeIf { it.isNotBlank() }?.let { c ->
            users.getOrPut(keyOf(c)) { User(keyOf(c)) }
        }
        try {
            val cont = b.str("continuation") ?: queryCont
            200 to when (ep) {
                "browse", "search" -> if (cont != null) more(untoken(cont)) else if (ep == "browse") browse(b) else search(b)
                "music/get_search_suggestions" -> suggest(b.str("input").orEmpty())
                "next" -> next(track(b.str("videoId")))
                "player" -> player(b.str("videoId"))
                else -> action(ep, b)
            }
        } catch (e: Fail) {
            e.code to o("error" to o("code" to e.code, "message" to e.message, "status" to e.status))
        }
    }

    // ---- renderers ----
    fun thumbs(id: String) = o("thumbnails" to listOf(60, 226).map { o("url" to "$base/img/$id.png=w$it-h$it", "width" to it, "height" to it) })
    fun th(id: String) = o("musicThumbnailRenderer" to o("thumbnail" to thumbs(id)))
    fun be(id: String, type: String?, params: String? = null) = o("browseEndpoint" to o("browseId" to id, "params" to params,
        "browseEndpointContextSupportedConfigs" to type?.let { o("browseEndpointContextMusicConfig" to o("pageType" to "MUSIC_PAGE_TYPE_$it")) }))
    fun we(t: Track) = o("watchEndpoint" to o("videoId" to t.id, "playlistId" to "RDAMVM" + t.id, "watchEndpointMusicSupportedConfigs" to
        o("watchEndpointMusicConfig" to o("musicVideoType" to if (t.album == null) "MUSIC_VIDEO_TYPE_OMV" else "MUSIC_VIDEO_TYPE_ATV"))))
    fun artistRun(a: Artist) = tx(a.name, be(a.id, "ARTIST"))
    fun byline(t: Track) = listOf(artistRun(t.artist)) + (t.album?.let { listOf(DOT, tx(it.title, be(it.id, "ALBUM"))) } ?: emptyList())
    fun flex(runs: List<JsonObject>) = o("musicResponsiveListItemFlexColumnRenderer" to o("text" to o("runs" to runs)))

    fun menu(t: Track): JsonObject {
        val inLib = me?.library?.contains(t.id) == true
        val (add, rm) = token("fb", "add", t.id) to token("fb", "rm", t.id)
        fun fb(x: String) = o("feedbackEndpoint" to o("feedbackToken" to x))
        fun nav(text: String, e: JsonObject) = o("menuNavigationItemRenderer" to o("text" to r(text), "navigationEndpoint" to e))
        val like = when (t.id) { in me?.liked.orEmpty() -> "LIKE"; in me?.disliked.orEmpty() -> "DISLIKE"; else -> "INDIFFERENT" }
        return o("menuRenderer" to o("items" to listOfNotNull(
            t.album?.let { nav("Go to album", be(it.id, "ALBUM")) }, nav("Go to artist", be(t.artist.id, "ARTIST")),
            o("toggleMenuServiceItemRenderer" to o("defaultText" to r(if (inLib) "Remove from library" else "Add to library"),
                "defaultIcon" to o("iconType" to if (inLib) "LIBRARY_SAVED" else "LIBRARY_ADD"),
                "defaultServiceEndpoint" to fb(if (inLib) rm else add), "toggledServiceEndpoint" to fb(if (inLib) add else rm)))),
            "topLevelButtons" to listOf(o("likeButtonRenderer" to o("target" to o("videoId" to t.id), "likeStatus" to like)))))
    }

    fun row(t: Track, set: String? = null) = o("musicResponsiveListItemRenderer" to o("thumbnail" to th(t.thumb),
        "flexColumns" to listOf(flex(listOf(tx(t.title, we(t)))), flex(byline(t))),
        "fixedColumns" to listOf(o("musicResponsiveListItemFixedColumnRenderer" to o("text" to r(mmss(t.seconds))))),
        "playlistItemData" to o("videoId" to t.id, "playlistSetVideoId" to set), "menu" to menu(t)))

    /** Title, subtitle runs and endpoint of an artist, album or playlist id. */
    fun info(id: String): Triple<String, List<JsonObject>, JsonObject> {
        artists[id]?.let { return Triple(it.name, listOf(tx("Artist")), be(id, "ARTIST")) }
        albums[id]?.let { return Triple(it.title, listOf(tx(it.kind), DOT, artistRun(it.artist), DOT, tx("${it.year}")), be(id, "ALBUM")) }
        val p = playlist(id) ?: nf()
        val sub = if (id == "LM") listOf(tx("Auto playlist")) else listOf(tx("Playlist"), DOT, tx(p.owner), DOT, tx("${p.tracks.size} songs"))
        return Triple(p.title, sub, be("VL$id", "PLAYLIST"))
    }

    fun card(id: String): JsonObject {
        val t = tracks[id]
        val (title, sub, nav) = if (t != null) Triple(t.title, byline(t), we(t)) else info(id)
        return o("musicTwoRowItemRenderer" to o("title" to o("runs" to listOf(tx(title, nav))), "subtitle" to o("runs" to sub),
            "thumbnailRenderer" to th(t?.thumb ?: id), "navigationEndpoint" to nav))
    }

    /** A list row: a song row for a track, else a browse row. */
    fun brow(id: String): JsonObject = tracks[id]?.let { row(it) } ?: info(id).let { (title, sub, nav) ->
        o("musicResponsiveListItemRenderer" to o("thumbnail" to th(id), "navigationEndpoint" to nav, "flexColumns" to listOf(flex(listOf(tx(title))), flex(sub))))
    }

    fun single(contents: List<JsonObject>, header: JsonObject? = null, next: String? = null) = o("header" to header, "contents" to
        o("singleColumnBrowseResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o("content" to
            o("sectionListRenderer" to o("contents" to contents, "continuations" to conts(next)))))))))
    fun hdr(title: String) = o("musicHeaderRenderer" to o("title" to r(title)))
    fun shelf(rows: List<JsonObject>, next: String? = null, title: String? = null) =
        o("musicShelfRenderer" to o("title" to title?.let(::r), "contents" to rows, "continuations" to conts(next)))
    fun grid(ids: List<String>, title: String? = null) = o("gridRenderer" to o("header" to title?.let { o("gridHeaderRenderer" to o("title" to r(it))) }, "items" to ids.map(::card)))
    fun carousel(title: String, items: List<JsonObject>, more: JsonObject? = null) = o("musicCarouselShelfRenderer" to o("header" to
        o("musicCarouselShelfBasicHeaderRenderer" to o("title" to r(title), "moreContentButton" to more?.let { o("buttonRenderer" to o("text" to r("More"), "navigationEndpoint" to it)) })),
        "contents" to items))
    fun cc(kind: String, contents: List<JsonObject>, next: String?) = o("continuationContents" to o(kind to o("contents" to contents, "continuations" to conts(next))))

    // ---- browse ----
    fun homeShelves(): List<JsonObject> {
        val again = me?.history?.takeIf { it.isNotEmpty() }?.let { listOf(carousel("Listen again", it.take(10).map(::card))) }.orEmpty()
        return again + home.mapIndexed { i, (title, ids) -> carousel(title, ids.map { if (i == 0) brow(it) else card(it) }) }
    }

    fun browse(b: JsonObject): JsonObject {
        val id = b.str("browseId") ?: bad("browseId missing")
        val params = b.str("params")
        val u = if (id in SIGNED_IN) user() else me
        return when {
            id == "FEmusic_home" -> homeShelves().let { s -> single(s.take(HOME_SLICE), null, token("home", "$HOME_SLICE").takeIf { s.size > HOME_SLICE }) }
            id == "FEmusic_new_releases" -> albums.values.sortedByDescending { it.year }.let { rel ->
                single(listOf(carousel("New albums & singles", rel.map { card(it.id) }), carousel("New songs", rel.take(8).map { card(it.tracks[0].id) })), hdr("New releases"))
            }
            id == "FEmusic_moods_and_genres" -> single(moods.map { (title, ms) ->
                o("gridRenderer" to o("header" to o("gridHeaderRenderer" to o("title" to r(title))), "items" to ms.map {
                    o("musicNavigationButtonRenderer" to o("buttonText" to r(it.title), "solid" to o("leftStripeColor" to it.color),
                        "clickCommand" to be("FEmusic_moods_and_genres_category", null, it.params)))
                }))
            }, hdr("Moods & genres"))
            id == "FEmusic_moods_and_genres_category" -> moods.flatMap { it.second }.firstOrNull { it.params == params }?.let { m ->
                single(m.shelves.map { (title, ids) -> carousel(title, ids.map(::card)) }, hdr(m.title))
            } ?: nf()
            id == "FEmusic_liked_videos" -> page(u!!.library, 0, PAGE, "lib").let { (ids, next) -> single(listOf(shelf(ids.map(::brow), next))) }
            // History is one shelf titled Today holding every played track, newest first, whereas
            // YouTube Music splits history into shelves by date.
            id == "FEmusic_history" -> single(listOf(shelf(u!!.history.map(::brow), null, "Today")))
            id == "FEmusic_liked_playlists" -> single(listOf(grid(listOf("LM") + playlists.values.filter { it.ownerKey == u!!.key }.map { it.id }.reversed() + u!!.saved.filter { it in playlists })))
            id == "FEmusic_liked_albums" -> single(listOf(grid(u!!.saved.mapNotNull { albumOf(it)?.id })))
            id == "FEmusic_library_corpus_artists" -> single(listOf(shelf(u!!.subs.map(::brow))))
            id in artists -> artistPage(artists.getValue(id), params)
            id in albums -> albums.getValue(id).let { al ->
                twoCol(header(al.title, listOf(tx(al.kind), DOT, tx("${al.year}")), artistRun(al.artist), al.id, al.pid), shelf(al.tracks.map { row(it) }))
            }
            id.startsWith("VL") -> playlistPage(playlist(id.drop(2)) ?: nf())
            id.startsWith("MPLYt_") -> lyricsPage(id)
            else -> nf()
        }
    }

    fun artistPage(a: Artist, params: String?): JsonObject {
        if (params != null) {
            val singles = params == "artist_singles"
            if (!singles && params != "artist_albums") nf()
            return single(listOf(grid(a.albums.filter { it.single == singles }.map { it.id })), hdr(if (singles) "Singles" else "Albums"))
        }
        val all = be("VLPLA" + a.id, "PLAYLIST")
        val top = o("musicShelfRenderer" to o("title" to o("runs" to listOf(tx("Top songs", all))), "contents" to a.songs.take(5).map { row(it) },
            "bottomEndpoint" to all, "continuations" to conts(token("top", a.id))))
        fun group(title: String, single: Boolean, p: String) = a.albums.filter { it.single == single }.takeIf { it.isNotEmpty() }
            ?.let { l -> carousel(title, l.map { card(it.id) }, be(a.id, "ARTIST", p)) }
        val header = o("musicImmersiveHeaderRenderer" to o("title" to r(a.name), "thumbnail" to th(a.id),
            "subscriptionButton" to o("subscribeButtonRenderer" to o("channelId" to a.id, "subscribed" to (me?.subs?.contains(a.id) == true)))))
        return single(listOfNotNull(top, group("Albums", false, "artist_albums"), group("Singles", true, "artist_singles"),
            a.videos.takeIf { it.isNotEmpty() }?.let { v -> carousel("Videos", v.map { card(it.id) }) }), header)
    }

    fun header(title: String, sub: List<JsonObject>, strap: JsonObject, thumb: String, pid: String?) = o("musicResponsiveHeaderRenderer" to o(
        "title" to r(title), "subtitle" to o("runs" to sub), "straplineTextOne" to o("runs" to listOf(strap)), "thumbnail" to th(thumb),
        "buttons" to pid?.let {
            fun like(status: String) = o("likeEndpoint" to o("status" to status, "target" to o("playlistId" to it)))
            listOf(o("toggleButtonRenderer" to o("isToggled" to (me?.saved?.contains(it) == true), "defaultServiceEndpoint" to like("LIKE"), "toggledServiceEndpoint" to like("INDIFFERENT"))))
        }))

    fun twoCol(header: JsonObject, shelf: JsonObject) = o("contents" to o("twoColumnBrowseResultsRenderer" to o(
        "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(header)))))),
        "secondaryContents" to o("sectionListRenderer" to o("contents" to listOf(shelf))))))

    fun playlistPage(p: Playlist): JsonObject {
        val owned = p.ownerKey != null && p.ownerKey == me?.key
        val h = header(p.title, listOf(tx("Playlist"), DOT, tx("${p.tracks.size} songs")), tx(p.owner), p.id, if (owned) null else p.id)
        val (entries, next) = page(p.tracks, 0, PAGE, "pl", p.id)
        return twoCol(if (owned) o("musicEditablePlaylistDetailHeaderRenderer" to o("header" to h, "playlistId" to p.id)) else h,
            o("musicPlaylistShelfRenderer" to o("playlistId" to p.id, "contents" to entries.map { row(it.second, it.first) }, "continuations" to conts(next))))
    }

    /** A continuation: the token names its list and the offset. */
    fun more(t: List<String>): JsonObject {
        val from = t.last().toIntOrNull() ?: 0
        return when (t[0]) {
            "home" -> page(homeShelves(), from, HOME_SLICE, "home").let { (s, next) -> cc("sectionListContinuation", s, next) }
            "pl" -> page((playlist(t[1]) ?: nf()).tracks, from, PAGE, "pl", t[1]).let { (e, next) -> cc("musicPlaylistShelfContinuation", e.map { row(it.second, it.first) }, next) }
            "lib" -> page(user().library, from, PAGE, "lib").let { (ids, next) -> cc("musicShelfContinuation", ids.map(::brow), next) }
            "search" -> page(find(t[1], t[2]), from, PAGE, "search", t[1], t[2]).let { (ids, next) -> cc("musicShelfContinuation", ids.map(::brow), next) }
            "top" -> cc("musicShelfContinuation", (artists[t[1]] ?: nf()).songs.map { row(it) }, null)
            else -> bad("bad continuation")
        }
    }

    // ---- search ----
    fun rank(name: String, q: String) = when { norm(name) == q -> 0; norm(name).startsWith(q) -> 1; else -> 2 }

    /** Ids of one category matching every word of [q], names equal to / starting with [q] first. */
    fun find(cat: String, q: String): List<String> {
        val nq = norm(q)
        val words = nq.split(' ').filter { it.isNotBlank() }
        val cands = when (cat) {
            "Songs" -> tracks.values.filter { it.album != null }.map { it.id to listOf(it.title, it.artist.name, it.album!!.title) }
            "Videos" -> tracks.values.filter { it.album == null }.map { it.id to listOf(it.title, it.artist.name) }
            "Albums" -> albums.values.map { it.id to listOf(it.title, it.artist.name) }
            "Artists" -> artists.values.map { it.id to listOf(it.name) }
            else -> playlists.values.filter { it.ownerKey == null }.map { it.id to listOf(it.title, it.owner) }
        }
        // A candidate matches when every query word is a substring of its accent-folded,
        // lower-cased fields joined by spaces, so "lov" finds "Lovely" but a misspelt word finds
        // nothing, unlike YouTube's typo-tolerant search. Exact names rank first and prefixes
        // second; ties keep catalogue order.
        return cands.filter { (_, f) -> norm(f.joinToString(" ")).let { h -> words.all { it in h } } }.sortedBy { rank(it.second[0], nq) }.map { it.first }
    }

    fun search(b: JsonObject): JsonObject {
        val q = b.str("query") ?: bad("query missing")
        val contents = when (val params = b.str("params")) {
            null -> mixed(q)
            else -> {
                val cat = FILTERS.entries.firstOrNull { it.value == params }?.key ?: bad("unknown params")
                val (ids, next) = page(find(cat, q), 0, PAGE, "search", cat, q)
                listOf(shelf(ids.map(::brow), next, cat))
            }
        }
        return o("contents" to o("tabbedSearchResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to contents))))))))
    }

    fun mixed(q: String): List<JsonObject> {
        val found = FILTERS.keys.associateWith { find(it, q) }
        val top = listOf("Artists", "Songs", "Albums", "Videos", "Playlists").mapNotNull { c -> found.getValue(c).firstOrNull() }
            .minByOrNull { rank(tracks[it]?.title ?: info(it).first, norm(q)) }
        val card = top?.let { id ->
            val t = tracks[id]
            val (title, sub, nav) = if (t != null) Triple(t.title, listOf(tx(if (t.album == null) "Video" else "Song"), DOT) + byline(t), we(t)) else info(id)
            o("musicCardShelfRenderer" to o("title" to o("runs" to listOf(tx(title, nav))), "subtitle" to o("runs" to sub), "thumbnail" to th(t?.thumb ?: id)))
        }
        return listOfNotNull(card) + found.filter { it.value.isNotEmpty() }.map { (c, ids) ->
            o("musicShelfRenderer" to o("title" to r(c), "contents" to ids.take(3).map(::brow), "bottomEndpoint" to o("searchEndpoint" to o("query" to q, "params" to FILTERS[c]))))
        }
    }

    fun suggest(input: String): JsonObject {
        val n = norm(input)
        if (n.isEmpty()) return o()
        val names = (artists.values.map { it.name } + albums.values.map { it.title } + tracks.values.map { it.title } +
            playlists.values.filter { it.ownerKey == null }.map { it.title }).distinct()
        val hits = names.filter { n in norm(it) }.sortedBy { if (norm(it).startsWith(n)) 0 else 1 }.take(7)
        val strings = hits.map { s ->
            val k = if (norm(s).startsWith(n)) minOf(n.length, s.length) else 0
            o("searchSuggestionRenderer" to o("suggestion" to o("runs" to listOfNotNull(tx(s.take(k)).takeIf { k > 0 }, o("text" to s.drop(k), "bold" to true))),
                "navigationEndpoint" to o("searchEndpoint" to o("query" to s))))
        }
        val rows = (find("Artists", input) + find("Albums", input) + find("Songs", input)).take(5).map(::brow)
        return o("contents" to listOf(strings, rows).map { o("searchSuggestionsSectionRenderer" to o("contents" to it)) })
    }

    // ---- watch ----
    fun next(t: Track): JsonObject {
        // The queue is the track, then its artist's album songs and videos, then the whole
        // catalogue in insertion order, with duplicates dropped, cut at 25 and with no
        // continuation. YouTube Music's radio picks related songs and keeps extending.
        val queue = (listOf(t) + t.artist.songs + t.artist.videos + tracks.values).distinct().take(25)
        val items = queue.map { s ->
            o("playlistPanelVideoRenderer" to o("videoId" to s.id, "title" to r(s.title), "shortBylineText" to o("runs" to listOf(artistRun(s.artist))),
                "longBylineText" to o("runs" to byline(s) + (s.album?.let { listOf(DOT, tx("${it.year}")) } ?: emptyList())),
                "lengthText" to r(mmss(s.seconds)), "thumbnail" to thumbs(s.thumb), "navigationEndpoint" to we(s), "menu" to menu(s)))
        }
        val panel = o("playlistPanelRenderer" to o("playlistId" to "RDAMVM" + t.id, "contents" to items))
        // The Lyrics tab opens the song's lyrics page when lyrics.json gives YouTube Music its lyrics; else it is unselectable.
        val lyrics = carriedLyrics("youtubemusic", t.title, t.artist.name)?.let { "MPLYt_" + t.id }
        val lyricsTab = o("tabRenderer" to o("title" to "Lyrics", "unselectable" to (lyrics == null),
            "endpoint" to lyrics?.let { o("browseEndpoint" to o("browseId" to it, "browseEndpointContextSupportedConfigs" to
                o("browseEndpointContextMusicConfig" to o("pageType" to "MUSIC_PAGE_TYPE_TRACK_LYRICS")))) }))
        return o("contents" to o("singleColumnMusicWatchNextResultsRenderer" to o("tabbedRenderer" to o("watchNextTabbedResultsRenderer" to
            o("tabs" to listOf(o("tabRenderer" to o("content" to o("musicQueueRenderer" to o("content" to panel)))), lyricsTab))))))
    }

    /** A Lyrics tab's page: the song's lines as one text. */
    fun lyricsPage(id: String): JsonObject {
        val t = track(id.removePrefix("MPLYt_"))
        val song = carriedLyrics("youtubemusic", t.title, t.artist.name) ?: nf()
        // The footer always reads "Source: Musixmatch", whereas YouTube Music names the lyrics'
        // actual provider, which varies by song.
        return o("contents" to o("sectionListRenderer" to o("contents" to listOf(o("musicDescriptionShelfRenderer" to
            o("description" to r(song.lines.joinToString("\n") { it.text }), "footer" to r("Source: Musixmatch")))))))
    }

    fun player(videoId: String?): JsonObject {
        val t = tracks[videoId] ?: return o("playabilityStatus" to o("status" to "ERROR", "reason" to "Video unavailable"))
        // A player request alone records the play in history, moving the track to the front if it
        // is already there. YouTube records plays through the playback-tracking pings the client
        // sends, not through the player call.
        me?.history?.run { remove(t.id); add(0, t.id) }
        // Every format holds the same TONE_MS tone (5 s by default), so approxDurationMs and the
        // audio disagree with the catalogue's lengthSeconds, and audioChannels is 1. YouTube's
        // streams last the song's length and are stereo.
        val formats = FORMATS.mapNotNull { f ->
            audio(t.id, f)?.let { file ->
                val bps = (file.length() * 8 * 1000 / TONE_MS).toInt()
                o("itag" to f.itag, "url" to "$base/audio/${t.id}.${f.ext}", "mimeType" to f.mime, "bitrate" to bps, "averageBitrate" to bps,
                    "contentLength" to "${file.length()}", "audioSampleRate" to "${f.rate}", "audioChannels" to 1, "approxDurationMs" to "$TONE_MS",
                    "audioQuality" to if (bps > 200_000) "AUDIO_QUALITY_HIGH" else "AUDIO_QUALITY_MEDIUM")
            }
        }
        return o("playabilityStatus" to o("status" to "OK"), "videoDetails" to o("videoId" to t.id, "title" to t.title, "author" to t.artist.name,
            "channelId" to t.artist.id, "lengthSeconds" to "${t.seconds}", "thumbnail" to thumbs(t.thumb)),
            "streamingData" to o("expiresInSeconds" to "21540", "adaptiveFormats" to formats),
            "captions" to carriedLyrics("youtubecaptions", t.title, t.artist.name)?.let { song ->
                o("playerCaptionsTracklistRenderer" to o("captionTracks" to listOf(o("baseUrl" to "$base/api/timedtext?v=${t.id}&lang=${song.language}",
                    "name" to r(song.language), "languageCode" to song.language))))
            })
    }

    // ---- signed-in actions ----
    fun own(id: String?): Playlist {
        val p = playlists[id] ?: nf()
        if (p.ownerKey != user().key) throw Fail(403, "PERMISSION_DENIED", "The caller does not have permission")
        return p
    }

    fun action(ep: String, b: JsonObject): JsonObject {
        val u = user()
        fun account(vararg extra: Pair<String, Any?>) = o("accountName" to r(u.name), "channelHandle" to r("@listener${u.tag}"),
            "email" to r(u.email), "accountPhoto" to thumbs("account${u.tag}"), *extra)
        val accounts = o("accountSectionListRenderer" to o("contents" to listOf(o("accountItemSectionRenderer" to o("contents" to
            listOf(o("accountItem" to account("isSelected" to true, "hasChannel" to true))))))))
        when (ep) {
            "like/like", "like/dislike", "like/removelike" -> {
                val target = b["target"] as? JsonObject ?: bad("target missing")
                target.str("videoId")?.let { v ->
                    track(v)
                    u.liked.remove(v); u.disliked.remove(v)
                    if (ep == "like/like") { u.liked.add(0, v); u.library.remove(v); u.library.add(0, v) }
                    if (ep == "like/dislike") u.disliked += v
                } ?: target.str("playlistId")?.let { pid ->
                    playlist(pid) ?: nf()
                    u.saved.remove(pid)
                    if (ep == "like/like") u.saved.add(0, pid)
                } ?: bad("target missing")
            }
            "subscription/subscribe", "subscription/unsubscribe" -> b.strs("channelIds").forEach { c ->
                if (c !in artists) nf()
                if (ep.endsWith("/subscribe")) u.subs += c else u.subs -= c
            }
            "feedback" -> return o("feedbackResponses" to b.strs("feedbackTokens").map { tk ->
                val (_, op, v) = untoken(tk).takeIf { it.size == 3 && it[0] == "fb" && it[2] in tracks } ?: bad("bad feedback token")
                u.library.remove(v)
                if (op == "add") u.library.add(0, v) else u.liked.remove(v)
                o("isProcessed" to true)
            })
            "playlist/create" -> {
                // New playlist ids are PL plus 16 random characters, shorter than YouTube's PL ids
                // of 32 characters after the prefix.
                val p = Playlist("PL" + (1..16).map { ALPHA.random() }.joinToString(""), b.str("title") ?: bad("title missing"), u.name, u.key)
                b.strs("videoIds").forEach { p.tracks += setId() to track(it) }
                playlists[p.id] = p
                return o("playlistId" to p.id)
            }
            "playlist/delete" -> own(b.str("playlistId")).let { p -> playlists.remove(p.id); users.values.forEach { it.saved.remove(p.id) } }
            "browse/edit_playlist" -> {
                val p = own(b.str("playlistId"))
                val added = b.arr("actions").mapNotNull { a ->
                    when (a.str("action")) {
                        "ACTION_ADD_VIDEO" -> track(a.str("addedVideoId")).let { t ->
                            val s = setId()
                            p.tracks += s to t
                            o("playlistEditVideoAddedResultData" to o("videoId" to t.id, "setVideoId" to s))
                        }
                        "ACTION_REMOVE_VIDEO" -> null.also { p.tracks.removeIf { (s, t) -> a.str("setVideoId")?.let { it == s } ?: (t.id == a.str("removedVideoId")) } }
                        "ACTION_SET_PLAYLIST_NAME" -> null.also { p.title = a.str("playlistName") ?: bad("playlistName missing") }
                        "ACTION_MOVE_VIDEO_BEFORE" -> null.also {
                            val e = p.tracks.firstOrNull { it.first == a.str("setVideoId") } ?: nf()
                            p.tracks.remove(e)
                            val at = a.str("movedSetVideoIdSuccessor")?.let { s -> p.tracks.indexOfFirst { it.first == s }.takeIf { it >= 0 } ?: nf() }
                            p.tracks.add(at ?: p.tracks.size, e)
                        }
                        else -> bad("unknown action")
                    }
                }
                return o("status" to "STATUS_SUCCEEDED", "playlistEditResults" to added)
            }
            "account/account_menu" -> return o("actions" to listOf(o("openPopupAction" to o("popup" to o("multiPageMenuRenderer" to
                o("header" to o("activeAccountHeaderRenderer" to account())))))))
            "account/accounts_list" -> return o("contents" to listOf(accounts))
            "getAccountSwitcherEndpoint" -> return o("data" to o("actions" to listOf(o("getMultiPageMenuAction" to o("menu" to
                o("multiPageMenuRenderer" to o("sections" to listOf(accounts))))))))
            else -> nf()
        }
        return o()
    }
}

// ---- media made here ----
private class Fmt(val itag: Int, val ext: String, val mime: String, val rate: Int, val codec: List<String>?)

/**
 * Itag 1 (WAV) has no YouTube counterpart. Itags 140 and 251 follow YouTube's AAC-in-MP4 and
 * Opus-in-WebM audio itags, but here they are encoded at 128k from the same tone, and they drop
 * out of the player response when ffmpeg is missing.
 */
private val FORMATS = listOf(
    Fmt(1, "wav", "audio/wav; codecs=\"1\"", 44100, null),
    Fmt(140, "m4a", "audio/mp4; codecs=\"mp4a.40.2\"", 44100, listOf("-c:a", "aac", "-b:a", "128k")),
    Fmt(251, "webm", "audio/webm; codecs=\"opus\"", 48000, listOf("-c:a", "libopus", "-b:a", "128k", "-ar", "48000")),
)
/** How long each song's audio lasts: the setting `wiwymusic.standin.audioSeconds` (5 s by default). */
private val TONE_MS: Long get() = (System.getProperty("wiwymusic.standin.audioSeconds")?.toLongOrNull() ?: 5) * 1000
private val audioDir by lazy { Files.createTempDirectory("ytm-audio").toFile().apply { deleteOnExit() } }
internal val hasFfmpeg by lazy { System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "ffmpeg").canExecute() } }

/** The song's tone as [f], made once in a temp dir: WAV by this code, the others by ffmpeg (null without it). */
private fun audio(id: String, f: Fmt): File? = synchronized(audioDir) {
    val file = File(audioDir, "$id.${f.ext}")
    if (file.length() > 0) return file
    file.deleteOnExit()
    if (f.codec == null) return file.apply { writeBytes(wav(id)) }
    if (!hasFfmpeg) return null
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-i", audio(id, FORMATS[0])!!.path) + f.codec + file.path).redirectErrorStream(true).start()
    p.inputStream.readBytes()
    if (p.waitFor() == 0 && file.length() > 0) file else null
}

/** A 16-bit mono 44.1 kHz sine tone, its pitch (one of 24 semitones from 220 Hz) picked by the id. */
internal fun wav(id: String): ByteArray {
    val rate = 44100
    val n = (rate * TONE_MS / 1000).toInt()
    val hz = 220.0 * Math.pow(2.0, Math.floorMod(id.hashCode(), 24) / 12.0)
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) {
        val fade = minOf(1.0, i / 441.0, (n - i) / 441.0)
        b.putShort((sin(2 * PI * hz * i / rate) * fade * 0.4 * Short.MAX_VALUE).toInt().toShort())
    }
    return b.array()
}

/** A square PNG of one colour, the hue picked by the id. */
private fun png(id: String, size: Int): ByteArray {
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(Color.HSBtoRGB(Math.floorMod(id.hashCode(), 360) / 360f, 0.5f, 0.75f)); fillRect(0, 0, size, size); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
