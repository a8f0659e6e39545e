/*
 * Sends InnerTube requests and hands back each answer as a parsed JSON object. Nearly every call
 * goes through post, which wraps the caller's fields in a fixed WEB_REMIX client context, signs
 * the request with sign and passes the response to parse. parse strips a leading guard prefix and
 * throws on a non-success status. The cookie setter re-derives sapisid, so signing always uses the
 * current cookie, and requests go out unsigned while cookie is null. All playlist edits share
 * editPlaylist, which sends a list of actions in one request.
 */
package com.music.bitchord.data.innertube

import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** YouTube Music's InnerTube API (WEB_REMIX client); signed in while [cookie] is set. */
object Innertube {
    /**
     * Read again on every access, so setting the system property sends all later requests to
     * another host; the default host applies only while the property is unset.
     */
    val baseUrl: String get() = System.getProperty("wiwymusic.innertube.url", "https://music.youtube.com")

    /** The signed-in account's YouTube cookie header; null when signed out. */
    @Volatile
    var cookie: String? = null
        set(value) {
            // The field is assigned before the refresh, because refreshSessionScope reads cookie;
            // setting null also clears sapisid.
            field = value
            refreshSessionScope()
        }

    /**
     * Volatile because it is written when cookie changes and read by sign on whatever thread sends
     * a request.
     */
    @Volatile
    private var sapisid: String? = null

    /**
     * One client shared by post and accountSwitcher.
     */
    private val http = HttpClient(CIO)

    /** Re-reads the session the cookie carries (its SAPISID, which signs each request). */
    fun refreshSessionScope() {
        // Splits the header at ';' and takes the value of the first pair starting with either
        // prefix, in cookie order; "a=1; SAPISID=xyz" gives "xyz". With no such pair it is null,
        // and sign then sends the cookie without an Authorization header.
        sapisid = cookie?.split(';')?.map { it.trim() }
            ?.firstNotNullOfOrNull { c -> listOf("SAPISID=", "__Secure-3PAPISID=").firstOrNull { c.startsWith(it) }?.let { c.substringAfter(it) } }
    }

    /**
     * Only non-null arguments become fields, so a continuation request carries just the token.
     */
    suspend fun browse(browseId: String?, params: String? = null, continuation: String? = null): JsonObject = post("browse") {
        browseId?.let { put("browseId", it) }
        params?.let { put("params", it) }
        continuation?.let { put("continuation", it) }
    }

    suspend fun browseContinuation(token: String): JsonObject = browse(null, continuation = token)

    suspend fun search(query: String, params: String?): JsonObject = post("search") {
        put("query", query)
        params?.let { put("params", it) }
    }

    suspend fun searchContinuation(token: String): JsonObject = post("search") { put("continuation", token) }

    suspend fun searchSuggestions(input: String): JsonObject = post("music/get_search_suggestions") { put("input", input) }

    /** The same answer as [searchSuggestions]; its second section holds the typeahead rows. */
    suspend fun searchTypeahead(input: String): JsonObject = searchSuggestions(input)

    /**
     * The playlistId is the videoId with a fixed prefix: id "abc" sends "RDAMVMabc".
     */
    suspend fun next(videoId: String): JsonObject = post("next") {
        put("videoId", videoId)
        put("playlistId", "RDAMVM$videoId")
    }

    suspend fun player(videoId: String): JsonObject = post("player") { put("videoId", videoId) }

    suspend fun accountMenu(): JsonObject = post("account/account_menu") {}

    suspend fun accountsList(): JsonObject = post("account/accounts_list") {}

    /**
     * A GET with no JSON body or client context, but it is still signed and goes through the same
     * status check and parsing.
     */
    suspend fun accountSwitcher(): JsonObject =
        parse(http.get("$baseUrl/getAccountSwitcherEndpoint") { sign() }, "getAccountSwitcherEndpoint")

    /**
     * Sends the enum's name as the privacy status; the !! throws when the answer has no
     * playlistId.
     */
    suspend fun createPlaylist(title: String, privacy: PlaylistPrivacy, videoIds: List<String>): String = post("playlist/create") {
        put("title", title)
        put("privacyStatus", privacy.name)
        putJsonArray("videoIds") { videoIds.forEach { add(JsonPrimitive(it)) } }
    }["playlistId"]!!.jsonPrimitive.content

    suspend fun deletePlaylist(playlistId: String) {
        post("playlist/delete") { put("playlistId", playlistId) }
    }

    /** Adds the videos; answers videoId → setVideoId of the new entries. */
    suspend fun addToPlaylist(playlistId: String, videoIds: List<String>): Map<String, String> =
        editPlaylist(playlistId, videoIds.map { mapOf("action" to "ACTION_ADD_VIDEO", "addedVideoId" to it) })["playlistEditResults"]
            ?.jsonArray.orEmpty().mapNotNull { it.jsonObject["playlistEditVideoAddedResultData"]?.jsonObject }
            .associate { it["videoId"]!!.jsonPrimitive.content to it["setVideoId"]!!.jsonPrimitive.content }

    /** Removes the entries given as (videoId, setVideoId). */
    suspend fun removeFromPlaylist(playlistId: String, entries: List<Pair<String, String>>) {
        // Each (videoId, setVideoId) pair becomes one remove action, and all of them travel in a
        // single request.
        editPlaylist(playlistId, entries.map { (video, set) -> mapOf("action" to "ACTION_REMOVE_VIDEO", "setVideoId" to set, "removedVideoId" to video) })
    }

    suspend fun renamePlaylist(playlistId: String, title: String) {
        editPlaylist(playlistId, listOf(mapOf("action" to "ACTION_SET_PLAYLIST_NAME", "playlistName" to title)))
    }

    /** Moves each entry (setVideoId) before another, or to the end when that is null. */
    suspend fun movePlaylistItems(playlistId: String, moves: List<Pair<String, String?>>) {
        // A null successor is dropped by editPlaylist's null filter, so that action has no
        // movedSetVideoIdSuccessor field.
        editPlaylist(playlistId, moves.map { (set, before) ->
            mapOf("action" to "ACTION_MOVE_VIDEO_BEFORE", "setVideoId" to set, "movedSetVideoIdSuccessor" to before)
        })
    }

    suspend fun rate(videoId: String, status: LikeStatus) {
        post(likeEndpoint(status)) { putJsonObject("target") { put("videoId", videoId) } }
    }

    suspend fun ratePlaylist(playlistId: String, saved: Boolean) {
        // Saving maps to like/like and unsaving to like/removelike, with the playlist as the
        // target instead of a video.
        post(likeEndpoint(if (saved) LikeStatus.LIKE else LikeStatus.INDIFFERENT)) { putJsonObject("target") { put("playlistId", playlistId) } }
    }

    suspend fun setSubscribed(channelId: String, subscribed: Boolean) {
        post(if (subscribed) "subscription/subscribe" else "subscription/unsubscribe") {
            putJsonArray("channelIds") { add(JsonPrimitive(channelId)) }
        }
    }

    suspend fun sendFeedback(token: String) {
        post("feedback") { putJsonArray("feedbackTokens") { add(JsonPrimitive(token)) } }
    }

    private fun likeEndpoint(status: LikeStatus) = when (status) {
        LikeStatus.LIKE -> "like/like"
        LikeStatus.DISLIKE -> "like/dislike"
        LikeStatus.INDIFFERENT -> "like/removelike"
    }

    /**
     * Null values are removed from each action before the rest are turned into JSON strings.
     */
    private suspend fun editPlaylist(playlistId: String, actions: List<Map<String, String?>>): JsonObject = post("browse/edit_playlist") {
        put("playlistId", playlistId)
        put("actions", JsonArray(actions.map { a -> JsonObject(a.filterValues { it != null }.mapValues { JsonPrimitive(it.value) }) }))
    }

    /**
     * Builds the body as the shared client context followed by the caller's fields, posts it
     * signed, and returns the parsed answer or throws on a failing status.
     */
    private suspend fun post(endpoint: String, fields: JsonObjectBuilder.() -> Unit): JsonObject {
        val body = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", "WEB_REMIX")
                    put("clientVersion", "1.20250101.01.00")
                    put("hl", "en")
                    put("gl", "US")
                }
            }
            fields()
        }
        // prettyPrint=false asks for compact JSON; the endpoint is appended after /youtubei/v1/.
        val response = http.post("$baseUrl/youtubei/v1/$endpoint?prettyPrint=false") {
            sign()
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        return parse(response, endpoint)
    }

    /** Signs a request for the account: its cookie, and SAPISIDHASH from the SAPISID cookie. */
    private fun HttpRequestBuilder.sign() {
        // When signed out no header is added at all.
        val cookie = cookie ?: return
        header("Cookie", cookie)
        header("X-Goog-AuthUser", "0")
        header("Origin", baseUrl)
        sapisid?.let { id ->
            val now = System.currentTimeMillis() / 1000
            // Hashes "<seconds> <sapisid> <baseUrl>" with SHA-1, so with now 100 and sapisid "abc"
            // the input is "100 abc " followed by the base URL.
            val hash = MessageDigest.getInstance("SHA-1").digest("$now $id $baseUrl".toByteArray())
            // Each of the 20 digest bytes becomes two lowercase hex digits, with negative bytes
            // formatted unsigned, giving a 40-character hash after the seconds and an underscore.
            header("Authorization", "SAPISIDHASH ${now}_${hash.joinToString("") { "%02x".format(it) }}")
        }
    }

    private suspend fun parse(response: HttpResponse, endpoint: String): JsonObject {
        // Drops the ")]}'" guard when the body starts with it, so the rest parses as plain JSON.
        val text = response.bodyAsText().removePrefix(")]}'").trimStart()
        if (!response.status.isSuccess()) {
            // Any missing error or message field makes runCatching fail, and the message then
            // falls back to an empty string.
            val message = runCatching { Json.parseToJsonElement(text).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content }
            // error throws IllegalStateException; trim removes the trailing space left when no
            // message was found.
            error("$endpoint: HTTP ${response.status.value} ${message.getOrDefault("")}".trim())
        }
        // A blank body parses as an empty object, so endpoints whose answer carries no content
        // still return normally.
        return Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject
    }
}
