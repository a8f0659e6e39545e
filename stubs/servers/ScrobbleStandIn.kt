// Stand-in for Last.fm's web service (/2.0/) and ListenBrainz's API (/1/), written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Who the stand-in knows: Last.fm user names with their passwords, ListenBrainz tokens with their user names.
 * Each starts with the demo user; tests add theirs.
 */
object ScrobbleStandInUsers {
    val lastfm = ConcurrentHashMap(mapOf("demo" to "demo-pass"))
    val listenBrainz = ConcurrentHashMap(mapOf("demo-token" to "demo"))
}

/** The app's Last.fm key and secret (its placeholders), which the stand-in checks calls against. */
private const val LASTFM_KEY = "YOUR_LASTFM_API_KEY"
private const val LASTFM_SECRET = "YOUR_LASTFM_SHARED_SECRET"

private class ScrobbleFail(val status: Int, val body: JsonObject) : Exception()

private fun lastfmError(code: Int, message: String): Nothing =
    throw ScrobbleFail(if (code == 9 || code == 4) 403 else 400, buildJsonObject { put("error", code); put("message", message) })

private fun listenBrainzError(code: Int, message: String): Nothing =
    throw ScrobbleFail(code, buildJsonObject { put("code", code); put("error", message) })

/** Starts the stand-in for both services on 127.0.0.1 ([port] 0 = any free port): Last.fm under /2.0/, ListenBrainz under /1/. */
fun startScrobbleStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val sessions = ConcurrentHashMap<String, String>()
    val lastfmNowPlaying = ConcurrentHashMap<String, JsonObject>()
    val scrobbles = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val listens = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val playingNow = ConcurrentHashMap<String, JsonObject>()

    fun lastfm(p: Parameters): JsonElement {
        val method = p["method"] ?: lastfmError(6, "Invalid parameters - method is missing")
        if (p["api_key"] != LASTFM_KEY) lastfmError(10, "Invalid API key - You must be granted a valid key by last.fm")
        if (method == "user.getRecentTracks") {
            // user.getRecentTracks answers an unknown or missing user with an empty track list and
            // returns every stored track at once, with no paging attributes. Last.fm instead
            // answers error 6 (user not found) and pages 50 tracks by default.
            val user = p["user"].orEmpty()
            val tracks = listOfNotNull(lastfmNowPlaying[user]?.let { JsonObject(it + ("@attr" to buildJsonObject { put("nowplaying", "true") })) }) +
                scrobbles[user].orEmpty().reversed()
            return buildJsonObject { put("recenttracks", buildJsonObject { put("track", JsonArray(tracks)) }) }
        }
        val signed = p.names().filter { it != "api_sig" && it != "format" }.sorted().joinToString("") { it + p[it] } + LASTFM_SECRET
        val md5 = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).joinToString("") { "%02x".format(it) }
        if (p["api_sig"] != md5) lastfmError(13, "Invalid method signature supplied")
        if (method == "auth.getMobileSession") {
            val name = p["username"].orEmpty()
            if (ScrobbleStandInUsers.lastfm[name] == null || ScrobbleStandInUsers.lastfm[name] != p["password"])
                lastfmError(4, "Authentication Failed - Invalid username or password")
            val key = UUID.randomUUID().toString().replace("-", "")
            sessions[key] = name
            return buildJsonObject { put("session", buildJsonObject { put("name", name); put("key", key); put("subscriber", 0) }) }
        }
        val user = sessions[p["sk"].orEmpty()] ?: lastfmError(9, "Invalid session key - Please re-authenticate")
        // A missing artist, track or album parameter becomes an empty string here and is stored as
        // is, whereas Last.fm rejects a scrobble or now-playing call that lacks artist or track
        // with error 6.
        val track = buildJsonObject {
            put("artist", buildJsonObject { put("#text", p["artist"].orEmpty()) })
            put("name", p["track"].orEmpty())
            put("album", buildJsonObject { put("#text", p["album"].orEmpty()) })
            p["timestamp"]?.let { put("date", buildJsonObject { put("uts", it) }) }
        }
        when (method) {
            "track.updateNowPlaying" -> lastfmNowPlaying[user] = track
            "track.scrobble" -> {
                if (p["timestamp"] == null) lastfmError(6, "Invalid parameters - timestamp is missing")
                scrobbles.getOrPut(user) { CopyOnWriteArrayList() } += track
            }
            else -> lastfmError(3, "Invalid Method - No method with that name in this package")
        }
        // The reply is keyed by the method's second part: updateNowPlaying for
        // track.updateNowPlaying, scrobble for track.scrobble. Last.fm answers {"nowplaying": …}
        // and {"scrobbles": {"scrobble": …, "@attr": {accepted, ignored}}} instead.
        return buildJsonObject { put(method.substringAfter('.'), track) }
    }

    fun submit(token: String?, body: JsonObject) {
        val user = ScrobbleStandInUsers.listenBrainz[token?.removePrefix("Token ")?.trim()] ?: listenBrainzError(401, "Invalid authorization token.")
        val type = body["listen_type"]?.jsonPrimitive?.content
        val payload = body["payload"]?.jsonArray?.map { it.jsonObject } ?: listenBrainzError(400, "JSON document must contain payload")
        if (type !in setOf("single", "playing_now", "import")) listenBrainzError(400, "JSON document must contain listen_type")
        if (type != "import" && payload.size != 1) listenBrainzError(400, "JSON document should contain exactly one listen for $type")
        payload.forEach { listen ->
            val meta = listen["track_metadata"]?.jsonObject ?: listenBrainzError(400, "JSON document does not contain track_metadata")
            if (meta["artist_name"]?.jsonPrimitive?.content.isNullOrBlank() || meta["track_name"]?.jsonPrimitive?.content.isNullOrBlank())
                listenBrainzError(400, "JSON document does not contain required fields artist_name and track_name")
            if ((type == "playing_now") != (listen["listened_at"] == null))
                listenBrainzError(400, if (type == "playing_now") "playing_now listens must not have listened_at" else "JSON document must contain listened_at")
        }
        if (type == "playing_now") playingNow[user] = JsonObject(payload[0] + ("playing_now" to JsonPrimitive(true)))
        else listens.getOrPut(user) { CopyOnWriteArrayList() } += payload.map { JsonObject(it + ("user_name" to JsonPrimitive(user))) }
    }

    fun listenPage(user: String, items: List<JsonObject>, vararg extra: Pair<String, JsonElement>) = buildJsonObject {
        put("payload", JsonObject(mapOf("count" to JsonPrimitive(items.size), "user_id" to JsonPrimitive(user), "listens" to JsonArray(items)) + extra))
    }

    return embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            route("/2.0/") {
                get { call.reply { lastfm(call.request.queryParameters) } }
                post { call.reply { lastfm(call.receiveParameters()) } }
            }
            post("/1/submit-listens") {
                call.reply {
                    val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull() ?: listenBrainzError(400, "Cannot parse JSON document")
                    submit(call.request.headers["Authorization"], body)
                    buildJsonObject { put("status", "ok") }
                }
            }
            get("/1/user/{name}/listens") {
                val user = call.parameters["name"]!!
                // Returns all of the user's listens, newest first, and an empty page for a name it
                // has never seen. ListenBrainz gives at most 25 by default and answers 404 for a
                // user it does not know.
                call.reply { listenPage(user, listens[user].orEmpty().reversed()) }
            }
            get("/1/user/{name}/playing-now") {
                val user = call.parameters["name"]!!
                call.reply { listenPage(user, listOfNotNull(playingNow[user]), "playing_now" to JsonPrimitive(true)) }
            }
        }
    }.start(wait = false)
}

private suspend fun ApplicationCall.reply(block: suspend () -> JsonElement) {
    networkLatency()
    val (status, body) = try {
        HttpStatusCode.OK to block()
    } catch (f: ScrobbleFail) {
        HttpStatusCode.fromValue(f.status) to f.body
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}
