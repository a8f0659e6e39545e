/*
 * Reports playback to Last.fm and ListenBrainz: a now-playing notice when a song starts, and a
 * scrobble once enough of a play has been heard. Playback state changes feed a single current Play
 * record, which adds up heard time between changes. When that time crosses the threshold, the
 * scrobble goes through report, which runs each network call on a background scope and only logs
 * failures. Last.fm calls go through lastfm, which signs the form parameters with MD5, and
 * ListenBrainz calls go through submitListen with a token header. The dialog helpers at the end
 * store the credentials that later calls read from DesktopScrobbleSettings.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.durationMillis
import com.music.valdetec.data.MonotonicClock
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Last.fm and ListenBrainz reports of what plays. */
object DesktopScrobbling {
    /**
     * Read on each use, so a system property set while the app runs changes the endpoint for the
     * next call.
     */
    private val lastfmUrl get() = System.getProperty("wiwymusic.lastfm.url", "https://ws.audioscrobbler.com/2.0/")
    private val listenBrainzUrl get() = System.getProperty("wiwymusic.listenbrainz.url", "https://api.listenbrainz.org")
    private const val LASTFM_KEY = "YOUR_LASTFM_API_KEY"
    private const val LASTFM_SECRET = "YOUR_LASTFM_SHARED_SECRET"
    /**
     * Created on first use; a whole request is cut off after 20 s, and a connection attempt after
     * 10 s.
     */
    private val http by lazy { HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 } } }
    /**
     * The supervisor job keeps one failed report from cancelling the others, and the work runs on
     * the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The time that counts towards a scrobble; tests set their own. */
    internal var clock: () -> Long = MonotonicClock::nowMs

    /** One play of a song: a replay is a new one. */
    private class Play(val song: Song, val startedAtSeconds: Long) {
        /**
         * Starts from the song's own length; onPlaybackStateChanged replaces it with the player's
         * figure when that is above zero.
         */
        var durationMs = song.durationMillis()
        /**
         * Milliseconds actually heard, summed from closed intervals only.
         */
        var playedMs = 0L
        /**
         * Clock reading when the current playing interval began; null while paused, loading or not
         * yet started.
         */
        var playingSince: Long? = null
        /**
         * Set before the scrobble is sent, so one play never scrobbles twice.
         */
        var scrobbled = false
    }

    /**
     * The one play being tracked, replaced or cleared only inside the synchronized state handler.
     */
    private var play: Play? = null
    /**
     * Whether the previous state had ended, so a following state of the same song that has not
     * ended counts as a replay.
     */
    private var lastEnded = false

    /** Tells both services what starts playing, off the UI thread. */
    fun updateNowPlaying(song: Song) {
        val settings = DesktopScrobbleSettings
        val sessionKey = settings.lastfmSessionKey.value
        val token = settings.listenBrainzToken.value
        // Each service is skipped when it has no credential; Last.fm also needs its now-playing
        // switch on.
        if (sessionKey.isNotEmpty() && settings.lastfmNowPlaying.value) report("Last.fm now playing") {
            lastfm("track.updateNowPlaying", sessionKey, lastfmTrack(song, song.durationMillis()))
        }
        if (token.isNotEmpty()) report("ListenBrainz now playing") { submitListen(token, "playing_now", song, song.durationMillis(), null) }
    }

    /**
     * Counts the time a song really plays (not paused, and not what a seek skips). A song over 30 s long,
     * played for half its length or 4 minutes, is scrobbled once per play. Discord gets every state.
     */
    @Synchronized
    fun onPlaybackStateChanged(state: DesktopPlaybackState?) {
        // One reading both closes the old interval and opens the new one, so no time falls between
        // them.
        val now = clock()
        play?.let { current ->
            current.playingSince?.let { current.playedMs += now - it }
            // Every state change closes the open interval; the interval reopens below only if the
            // new state is playing.
            current.playingSince = null
            // Example: a 200 s song needs min(100 s, 240 s) = 100 s heard, and a 10 min song needs
            // 240 s. A song of 30 s or less never qualifies. The check only runs when a state
            // change arrives.
            if (!current.scrobbled && current.durationMs > 30_000 && current.playedMs >= minOf(current.durationMs / 2, 240_000)) {
                current.scrobbled = true
                scrobble(current)
            }
        }
        val song = state?.song
        // No song ends tracking. A different video id, or the same one starting again after an
        // ended state, starts a new Play stamped with wall-clock epoch seconds, the time the
        // services record.
        if (song == null) play = null
        else if (play?.song?.videoId != song.videoId || (lastEnded && !state.ended)) play = Play(song, System.currentTimeMillis() / 1000)
        // play is non-null here only when state carries a song, so state!! does not meet a null.
        play?.let { current ->
            if (state!!.durationMs > 0) current.durationMs = state.durationMs
            // Loading time is not counted: the interval opens only when playing and not loading.
            if (state.isPlaying && !state.isLoading) current.playingSince = now
        }
        // Recorded after the replay check above, which needs the previous value.
        lastEnded = state?.ended == true
        // Every state is passed on, null included, whatever happened above.
        DesktopDiscordRpc.onPlaybackStateChanged(state)
    }

    private fun scrobble(played: Play) {
        val settings = DesktopScrobbleSettings
        val sessionKey = settings.lastfmSessionKey.value
        val token = settings.listenBrainzToken.value
        // Uses the play's own duration, possibly updated from the player, and its start time as
        // the Last.fm timestamp.
        if (sessionKey.isNotEmpty() && settings.lastfmScrobble.value) report("Last.fm scrobble") {
            lastfm("track.scrobble", sessionKey, lastfmTrack(played.song, played.durationMs) + ("timestamp" to "${played.startedAtSeconds}"))
        }
        if (token.isNotEmpty()) report("ListenBrainz listen") { submitListen(token, "single", played.song, played.durationMs, played.startedAtSeconds) }
    }

    private fun report(what: String, send: suspend () -> Unit) {
        // Returns at once; the caller never waits on the network.
        scope.launch {
            // A failure is only logged under its label; cancellation is not logged.
            runCatching { send() }.onFailure { if (it !is CancellationException) DesktopTrackLog.log("$what failed: ${it.message}") }
        }
    }

    /** The first credit of "A, B & C feat. D". */
    internal fun primaryArtist(artist: String): String = artist.split(", ", " & ", " feat.").first().trim()

    /**
     * Example: a 215 400 ms song gives duration "215". Album and duration are left out when absent
     * or not positive.
     */
    private fun lastfmTrack(song: Song, durationMs: Long) = listOfNotNull(
        "artist" to if (DesktopScrobbleSettings.lastfmPrimaryArtistOnly.value) primaryArtist(song.artist) else song.artist,
        "track" to song.title,
        song.albumName?.let { "album" to it },
        if (durationMs > 0) "duration" to "${durationMs / 1000}" else null,
    )

    /** A signed call: api_sig is the md5 of the other parameters, sorted, name and value each, then the secret. */
    private suspend fun lastfm(method: String, sessionKey: String?, params: List<Pair<String, String>>): JsonObject {
        // Duplicate names collapse in toMap, with the later pair winning. The session key is left
        // out for the login call, which passes null.
        val signed = (params + listOfNotNull("method" to method, "api_key" to LASTFM_KEY, sessionKey?.let { "sk" to it })).toMap()
        // Example: artist=A, method=m, track=T gives "artistAmethodmtrackT", followed by the
        // secret.
        val signature = signed.toSortedMap().entries.joinToString("") { it.key + it.value } + LASTFM_SECRET
        // Each byte becomes two lowercase hex digits.
        val md5 = MessageDigest.getInstance("MD5").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        val response = http.submitForm(lastfmUrl, parameters {
            signed.forEach { (name, value) -> append(name, value) }
            // api_sig and format are added after signing, so neither is part of the signed string.
            append("api_sig", md5)
            append("format", "json")
        })
        // A body that is not a JSON object becomes null instead of throwing.
        val body = runCatching { Json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
        // An error field wins even on a success status, and its message is preferred over the bare
        // code.
        if (body?.get("error") != null) throw IllegalStateException(body["message"]?.jsonPrimitive?.content ?: "Last.fm: error ${body["error"]}")
        if (!response.status.isSuccess() || body == null) throw IllegalStateException("Last.fm no respondió (${response.status.value})")
        return body
    }

    /** Signs in to Last.fm; gives the account's name and session key. */
    internal suspend fun lastfmLogin(username: String, password: String): Pair<String, String> {
        // Signed without sk, since no session exists yet; the answer's session object holds the
        // name and key.
        val session = lastfm("auth.getMobileSession", null, listOf("username" to username, "password" to password))["session"]!!.jsonObject
        return session["name"]!!.jsonPrimitive.content to session["key"]!!.jsonPrimitive.content
    }

    /**
     * "playing_now" is sent with listenedAt null, so it has no listened_at field; "single" carries
     * the play's start time.
     */
    private suspend fun submitListen(token: String, type: String, song: Song, durationMs: Long, listenedAt: Long?) {
        val artist = if (DesktopScrobbleSettings.listenBrainzPrimaryArtistOnly.value) primaryArtist(song.artist) else song.artist
        val body = buildJsonObject {
            put("listen_type", type)
            putJsonArray("payload") {
                addJsonObject {
                    listenedAt?.let { put("listened_at", it) }
                    putJsonObject("track_metadata") {
                        put("artist_name", artist)
                        put("track_name", song.title)
                        song.albumName?.let { put("release_name", it) }
                        // duration_ms is included only for a positive length.
                        if (durationMs > 0) putJsonObject("additional_info") { put("duration_ms", durationMs) }
                    }
                }
            }
        }
        val response = http.post("$listenBrainzUrl/1/submit-listens") {
            // The user token goes in the Authorization header under the Token scheme.
            header(HttpHeaders.Authorization, "Token $token")
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // At most the first 200 characters of the error body go into the message.
        if (!response.status.isSuccess()) throw IllegalStateException("ListenBrainz ${response.status.value}: ${response.bodyAsText().take(200)}")
    }
}

/** The Last.fm sign-in dialog's submit: the account is kept and the dialog closes, or Last.fm's message shows. */
fun desktopLastfmLoginDialogSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // Blank fields stop here, without touching busy or calling the server.
    if (username.value.isBlank() || password.value.isBlank()) {
        error.value = "Escribe tu usuario y tu contraseña de Last.fm"
        return
    }
    // busy is raised and the old error cleared before the request starts.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            // The username is trimmed, but the password is sent as typed.
            val (name, sessionKey) = DesktopScrobbling.lastfmLogin(username.value.trim(), password.value)
            // The dialog closes only after the account is saved.
            DesktopScrobbleSettings.setLastfmLogin(name, sessionKey)
            onDismiss()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the scope still ends the coroutine instead of showing as
            // an error.
            throw cancelled
        } catch (e: Exception) {
            // The message thrown by lastfm, often Last.fm's own text, reaches the dialog here.
            error.value = e.message ?: "No se pudo iniciar sesión en Last.fm"
        } finally {
            // Cleared on every outcome, cancellation included.
            busy.value = false
        }
    }
}

/** Keeps the ListenBrainz token (a blank one removes it) and closes the dialog. */
fun desktopListenBrainzTokenDialogSave(onDismiss: () -> Unit, token: MutableState<String>) {
    // Trimmed first, so a token of only spaces is saved as blank.
    DesktopScrobbleSettings.setListenBrainzToken(token.value.trim())
    onDismiss()
}
