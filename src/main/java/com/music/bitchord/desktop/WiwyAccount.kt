/*
 * Holds the desktop app's signed-in account state in one singleton and turns JSON replies from two
 * HTTP backends into observable flows. Each authorized call goes through request, which first asks
 * validSession for a token. Under a mutex, validSession refreshes the session when it is close to
 * expiry, saves it and publishes it. initialize restores the last saved session and then sets
 * ready. Several methods capture the user id before a network call and drop the reply if another
 * user has signed in meanwhile, so a late response never lands in another account's state.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwySession
import com.music.valdetec.desktop.logoutSession
import com.music.valdetec.desktop.readSavedSession
import com.music.valdetec.desktop.saveSession
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonArray

object WiwyAccount {
    /**
     * Both hosts come from JVM system properties with fallbacks. BASE serves auth and REST paths,
     * while ADMIN serves only the premium-status endpoint.
     */
    val BASE: String = System.getProperty("wiwymusic.backend.url", "https://backend.example")
    private val ADMIN = System.getProperty("wiwymusic.admin.url", "https://admin.example")
    /**
     * Sent as the apikey header on every call, including presence reports.
     */
    private const val KEY = "YOUR_PUBLISHABLE_KEY"
    /**
     * ignoreUnknownKeys lets extra server fields pass when decoding WiwySession and the WiwyArtist
     * list.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * A request longer than 20 s, or a connect longer than 10 s, fails with an exception that
     * reaches the caller.
     */
    private val http = HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 } }
    /**
     * Serializes validSession, so concurrent callers near expiry trigger one refresh; a later
     * caller rereads session.value inside the lock and finds the fresh expiry.
     */
    private val mutex = Mutex()
    val session = MutableStateFlow<WiwySession?>(null)
    val ready = MutableStateFlow(false)
    val premium = MutableStateFlow(false)
    val expiry = MutableStateFlow<String?>(null)
    val artists = MutableStateFlow<List<WiwyArtist>>(emptyList())
    val artistsReady = MutableStateFlow(false)
    val accessError = MutableStateFlow<String?>(null)
    val trialWelcome = MutableStateFlow<String?>(null)
    /**
     * Set only after the welcome RPC succeeds for a user, so refresh retries it until it succeeds
     * and then skips it for that user.
     */
    internal var trialWelcomeCheckedFor: String? = null
    /**
     * These counters are Compose snapshot state, so composables that read them recompose when they
     * change.
     */
    var refreshRequest by mutableStateOf(0)
    var showAccount by mutableStateOf(false)
    var updateRequest by mutableStateOf(0)
    val owner: String get() = session.value?.userId ?: "signed-out"
    internal val prefs = Preferences.userRoot().node("com.wiwymusic.account")
    internal val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    suspend fun initialize() {
        try {
            val id = prefs.get("last_user", "")
            // A corrupt saved session decodes to null instead of throwing, and the finally block
            // sets ready even if reading itself throws.
            withContext(Dispatchers.IO) { readSavedSession(id) }?.let { session.value = runCatching { json.decodeFromString<WiwySession>(String(it)) }.getOrNull() }
        } finally { ready.value = true }
    }

    /**
     * With authorized true the token comes from validSession, which may call request once more
     * with authorized false, so the recursion stops at one level.
     */
    private suspend fun request(url: String, method: HttpMethod = HttpMethod.Get, body: JsonElement? = null, authorized: Boolean = true): JsonElement {
        val token = if (authorized) validSession().token else null
        val response = http.request(url) {
            this.method = method
            header("apikey", KEY)
            token?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            header("Prefer", "resolution=merge-duplicates,return=minimal")
            body?.let { setBody(it.toString()) }
        }
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // The error text is the first present field among msg, error_description, message and
            // error, cut to 240 chars; a non-JSON body falls back to the generic message with the
            // status, e.g. 500.
            val msg = runCatching {
                json.parseToJsonElement(raw).jsonObject
                    .let { it["msg"] ?: it["error_description"] ?: it["message"] ?: it["error"] }?.jsonPrimitive?.content
            }.getOrNull()
            throw IllegalStateException(msg?.take(240) ?: "No se pudo completar la operación (${response.status.value})")
        }
        // A blank body, such as a return=minimal reply, becomes an empty object, so callers using
        // .jsonObject do not fail.
        return if (raw.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(raw)
    }

    private suspend fun validSession(): WiwySession = mutex.withLock {
        var s = session.value ?: throw IllegalStateException("Inicia sesión en WiwyMusic")
        // Refreshes when fewer than 90 s remain: with expires 1000 and now 920, 1000 < 1010, so a
        // refresh happens.
        if (s.expires < Instant.now().epochSecond + 90) {
            val j = request("$BASE/auth/v1/token?grant_type=refresh_token", HttpMethod.Post, buildJsonObject { put("refresh_token", s.refresh) }, false).jsonObject
            // If sign-out or another login happened during the refresh, the new tokens are
            // discarded rather than saved over the other session.
            if (session.value?.userId != s.userId) throw IllegalStateException("La sesión cambió. Vuelve a iniciar sesión.")
            s = decode(j); save(s); session.value = s
        }
        s
    }

    private fun decode(j: JsonObject): WiwySession {
        val u = j.getValue("user").jsonObject
        // Expiry uses the local clock plus expires_in, defaulting to 3600 s; a missing user, id or
        // token makes getValue throw.
        return WiwySession(u.getValue("id").jsonPrimitive.content, u["email"]?.jsonPrimitive?.content.orEmpty(), j.getValue("access_token").jsonPrimitive.content, j.getValue("refresh_token").jsonPrimitive.content, Instant.now().epochSecond + (j["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600))
    }

    private suspend fun save(s: WiwySession) { withContext(Dispatchers.IO) { saveSession(s) } }

    suspend fun login(email: String, password: String, create: Boolean): String? {
        // Validation failures throw IllegalArgumentException carrying these messages.
        require(EMAIL.matches(email.trim())) { "Introduce un correo válido" }
        require(password.length >= 6) { "La contraseña debe tener al menos 6 caracteres" }
        val j = request("$BASE/auth/v1/${if (create) "signup" else "token?grant_type=password"}", HttpMethod.Post, buildJsonObject { put("email", email.trim()); put("password", password) }, false).jsonObject
        // A signup reply without a token returns a message instead of throwing; a null return
        // means the user is signed in.
        if (j["access_token"] == null) return "Revisa tu correo para confirmar la cuenta y después inicia sesión."
        // The session is saved before it is published, and the two settings reloads run only after
        // session.value holds the new user.
        val s = decode(j); save(s); DesktopYouTubeAuth.adopt(null); session.value = s
        DesktopScrobbleSettings.reloadForUser()
        DesktopDiscordSettings.reloadForUser()
        return null
    }

    /**
     * Sends the recovery request without a token and ignores the reply body.
     */
    suspend fun recover(email: String) { require(EMAIL.matches(email.trim())) { "Introduce tu correo válido" }; request("$BASE/auth/v1/recover", HttpMethod.Post, buildJsonObject { put("email", email.trim()) }, false) }

    suspend fun refresh() {
        val uid = session.value?.userId ?: return
        // If the user changed while the status call was in flight, the method returns without
        // touching any flow.
        val j = request("$ADMIN/api/mobile/premium-status").jsonObject
        if (session.value?.userId != uid) return
        expiry.value = j["expires_at"]?.jsonPrimitive?.contentOrNull
        // A missing or non-boolean is_premium counts as not premium.
        premium.value = j["is_premium"]?.jsonPrimitive?.booleanOrNull == true
        // Failures of the welcome RPC are swallowed so they do not block loadArtists, but
        // cancellation is rethrown.
        if (trialWelcomeCheckedFor != uid) try {
            val welcome = request("$BASE/rest/v1/rpc/signup_premium_welcome", HttpMethod.Post, buildJsonObject {}).jsonObject
            if (session.value?.userId == uid) {
                trialWelcome.value = welcome["expires_at"]?.jsonPrimitive?.contentOrNull
                trialWelcomeCheckedFor = uid
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
        }
        // Unlike the welcome check, a failure here propagates to the caller of refresh.
        loadArtists()
    }

    suspend fun acknowledgeTrialWelcome() {
        val uid = session.value?.userId ?: return
        request("$BASE/rest/v1/rpc/acknowledge_signup_premium_welcome", HttpMethod.Post, buildJsonObject {})
        // The welcome is cleared only if the same user is still signed in.
        if (session.value?.userId == uid) trialWelcome.value = null
    }

    suspend fun reportPresence(captured: WiwySession, active: Boolean) {
        // Active reports need the current user and a refreshed token, and return silently on a
        // mismatch; inactive reports use the captured token as is, without refreshing.
        val credentials = if (active) {
            if (session.value?.userId != captured.userId) return
            val valid = validSession()
            if (valid.userId != captured.userId) return
            valid
        } else captured
        // ISO-8601 UTC instant, used for both timestamps.
        val now = Instant.now().toString()
        // on_conflict=user_id with merge-duplicates makes this an upsert of one row per user.
        val response = http.post("$BASE/rest/v1/app_presence?on_conflict=user_id") {
            header("apikey", KEY)
            bearerAuth(credentials.token)
            contentType(ContentType.Application.Json)
            header("Prefer", "resolution=merge-duplicates,return=minimal")
            setBody(buildJsonObject {
                put("user_id", credentials.userId)
                put("app_active", active)
                put("last_seen_at", now)
                put("updated_at", now)
            }.toString())
        }
        if (!response.status.isSuccess()) throw IllegalStateException("No se pudo informar actividad (${response.status.value})")
    }

    /**
     * Calls refresh afterwards so premium and expiry reflect the redeemed code.
     */
    suspend fun redeem(code: String) { require(code.trim().isNotBlank()) { "Escribe el código Premium" }; request("$BASE/rest/v1/rpc/redeem_premium_code", HttpMethod.Post, buildJsonObject { put("p_code", code.trim()) }); refresh() }

    /** Runs under NonCancellable so the sign-out is not interrupted by cancellation. */
    suspend fun logout() { withContext(NonCancellable) { expiry.value = null; logoutSession() } }

    suspend fun loadArtists() {
        val uid = session.value?.userId ?: return
        // Only onboarding-source rows, ordered by weight and then by newest added_at.
        val result = request("$BASE/rest/v1/preferred_artists?user_id=eq.$uid&source=eq.onboarding&select=artist_id,name,thumbnail_url&order=weight.desc,added_at.desc")
        if (session.value?.userId == uid) {
            // Expects a JSON array; an object reply makes decoding throw.
            artists.value = json.decodeFromJsonElement<List<WiwyArtist>>(result)
            artistsReady.value = true
        }
    }

    suspend fun saveArtists(selected: List<WiwyArtist>) {
        val uid = session.value?.userId ?: throw IllegalStateException("Inicia sesión")
        // A list outside 1..10 throws before any request. If the profile patch fails, the artists
        // have already been upserted.
        require(selected.size in 1..10)
        request("$BASE/rest/v1/preferred_artists?on_conflict=user_id,artist_id", HttpMethod.Post, JsonArray(selected.map { buildJsonObject { put("user_id", uid); put("artist_id", it.artist_id); put("name", it.name); put("thumbnail_url", it.thumbnail_url); put("source", "onboarding") } }))
        request("$BASE/rest/v1/profiles?id=eq.$uid", HttpMethod.Patch, buildJsonObject { put("onboarded", true) })
        if (session.value?.userId == uid) {
            artists.value = selected
            artistsReady.value = true
        }
    }

    suspend fun favorite(song: Song, like: Boolean) {
        val uid = session.value?.userId ?: return
        // Like upserts a one-element array keyed on user_id and song_id, and unlike deletes the
        // matching row. When signed out, both are silent no-ops.
        if (like) request("$BASE/rest/v1/favorites?on_conflict=user_id,song_id", HttpMethod.Post, buildJsonArray { add(buildJsonObject { put("user_id", uid); put("song_id", song.videoId); put("title", song.title); put("thumbnail_url", song.thumbnailUrl) }) })
        else request("$BASE/rest/v1/favorites?user_id=eq.$uid&song_id=eq.${song.videoId}", HttpMethod.Delete)
    }

    /**
     * The query carries no user_id filter and returns the song ids from whatever rows the server
     * sends for this token; duplicates collapse in the set.
     */
    suspend fun favoriteIds(): Set<String> = request("$BASE/rest/v1/favorites?select=song_id").jsonArray.map { it.jsonObject.getValue("song_id").jsonPrimitive.content }.toSet()
}
