/*
 * Keeps this program's membership in one listen-together party. REST calls create or join a party;
 * adopt stores the returned code, token and server and starts a socket job. That job reconnects
 * with growing waits until the party is left or the server refuses the socket. Incoming frames
 * pass through onFrame into the state and activity flows that the screens collect. Outgoing
 * intents wait in a conflated channel that the open socket drains. A shared clock offset gives
 * server time; it is set from membership replies, state frames and pongs.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopPersistence
import com.music.bitchord.desktop.DesktopTrackLog
import com.music.bitchord.desktop.WiwyAccount
import com.music.valdetec.data.listentogether.ApiError
import com.music.valdetec.data.listentogether.DEFAULT_PARTY_SERVER_URL
import com.music.valdetec.data.listentogether.JamInvite
import com.music.valdetec.data.listentogether.JoinRequest
import com.music.valdetec.data.listentogether.PartyActivity
import com.music.valdetec.data.listentogether.PartyMember
import com.music.valdetec.data.listentogether.PartyMembership
import com.music.valdetec.data.listentogether.PartyPlayback
import com.music.valdetec.data.listentogether.PartyPreview
import com.music.valdetec.data.listentogether.PartyQueue
import com.music.valdetec.data.listentogether.PartySnapshot
import com.music.valdetec.data.listentogether.localizedPartyErrorMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.websocket.close
import io.ktor.serialization.kotlinx.json.json
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Listen together: a party on the party server (`wiwymusic.party.url`), joined over REST, kept live over
 * its socket. The party's code and token are saved, so a party outlives a restart.
 */
object DesktopListenTogether {
    /**
     * adopt and resume set CONNECTING, and the retry loop in startSocket sets RECONNECTING before
     * each wait. The default State is OFFLINE.
     */
    enum class Connection { OFFLINE, CONNECTING, LIVE, RECONNECTING }

    /**
     * The snapshot the screens read. withParty fills members, queue and playback from the newest
     * party snapshot.
     */
    data class State(
        val code: String? = null,
        val connection: Connection = Connection.OFFLINE,
        val you: PartyMember? = null,
        val members: List<PartyMember> = emptyList(),
        val queue: PartyQueue = PartyQueue(),
        val playback: PartyPlayback = PartyPlayback(),
    ) {
        /**
         * A saved or adopted code counts as membership even before the socket is live.
         */
        val inParty: Boolean get() = code != null
    }

    /** The idle server's answer to its health check: null while none came yet. */
    data class ServerHealth(val server: String, val ok: Boolean, val checkedAtMs: Long)

    /**
     * code is the server's error code or one made here, such as kicked or http_503. statusCode
     * stays null when the error did not come from a response.
     */
    class PartyException(val code: String, message: String, val statusCode: Int? = null) : Exception(message)

    /** Server time: the local clock plus the offset the server's stamps and pongs give. */
    class Clock {
        /**
         * Volatile, so a write from one thread is seen by readers on any other.
         */
        @Volatile private var offsetMs = 0L
        fun now(): Long = System.currentTimeMillis() + offsetMs
        fun sync(serverMs: Long, sentAtMs: Long = System.currentTimeMillis()) {
            // Assumes the server stamped its time halfway through the round trip. Sent at 1000,
            // received at 1200, server says 5100: the midpoint is 1100, so the offset becomes
            // 4000. Without a send time both local stamps are the present, so the offset is just
            // server minus local time. A stamp of zero or less is ignored.
            if (serverMs > 0) offsetMs = serverMs - (sentAtMs + System.currentTimeMillis()) / 2
        }
        fun reset() { offsetMs = 0 }
    }

    /**
     * Pings and reports both go out every 5 s, so the 15 s of silence pollIncoming allows is three
     * of these periods.
     */
    private const val PING_MS = 5_000L
    /**
     * A health answer is reused for a minute, a kick blocks the same code for ten minutes, and
     * reconnect waits grow to at most 30 s.
     */
    private const val HEALTH_KEPT_MS = 60_000L
    private const val KICK_KEPT_MS = 10 * 60_000L
    private const val MAX_BACKOFF_MS = 30_000L

    /**
     * Unknown keys in replies are skipped, so fields the server adds don't break decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    internal val http = HttpClient(CIO) {
        // The websocket session type is kept out of content negotiation so it is not handled as a
        // JSON body.
        install(ContentNegotiation) { json(json); ignoreType<DefaultClientWebSocketSession>() }
        install(WebSockets)
    }
    /**
     * SupervisorJob keeps one failed child, such as a leave launched from a frame, from cancelling
     * the socket job.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val persistence = DesktopPersistence()
    internal val clock = Clock()
    /** This program's device, new on each run. */
    private val deviceId = UUID.randomUUID().toString()

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    internal val _activity = MutableStateFlow<List<PartyActivity>>(emptyList())
    val activity: StateFlow<List<PartyActivity>> = _activity.asStateFlow()
    private val _health = MutableStateFlow<ServerHealth?>(null)
    val health: StateFlow<ServerHealth?> = _health.asStateFlow()

    /**
     * The socket's bearer token and the text redact hides. Set by adopt and resume.
     */
    internal var token: String? = null
    /**
     * The server the current party lives on. It is kept apart from the idle server, so a changed
     * property does not move a running party.
     */
    internal var activePartyServerBase: String? = null
    /**
     * Read from the system property on every access. Trailing slashes are trimmed so /api paths
     * join cleanly.
     */
    internal val effectiveIdleServerBase: String
        get() = System.getProperty("wiwymusic.party.url", DEFAULT_PARTY_SERVER_URL).trimEnd('/')
    /**
     * adopt and startSocket both cancel this job before starting another.
     */
    internal var socketJob: Job? = null
    internal var session: DefaultClientWebSocketSession? = null
    /** Intents to send, the newest only: each one names the whole queue and playback. */
    internal val outgoing = Channel<JsonObject>(Channel.CONFLATED)
    /** What this member plays, for the socket's reports; set by the party sync. */
    @Volatile internal var report: () -> JsonObject? = { null }
    /**
     * Time of the last frame of any kind; pollIncoming measures silence from it.
     */
    @Volatile internal var lastFrameAtMs = 0L
    /**
     * The code this device was kicked from, and when. It is held in memory only, so a restart
     * clears it.
     */
    private var kicked: Pair<String, Long>? = null

    /**
     * Runs on the object's first use, so a saved party reconnects without any call from the
     * screens.
     */
    init {
        resume()
    }

    /** Saved code and token: the party goes on over a new socket. */
    internal fun resume() {
        // Both the code and the token must be saved. A blank one ends the resume and leaves the
        // default offline state.
        val code = persistence.string("listen_together_code", "").ifBlank { return }
        val tok = persistence.string("listen_together_token", "").ifBlank { return }
        token = tok
        // A party saved without a server goes to the idle server.
        activePartyServerBase = persistence.string("listen_together_active_server", "").ifBlank { effectiveIdleServerBase }
        // Only the code is known yet; members, queue and playback arrive with the first state
        // frame.
        _state.value = State(code = code, connection = Connection.CONNECTING)
        startSocket()
    }

    /**
     * Errors, including the server's PartyException, come back as a failed Result rather than
     * being thrown.
     */
    suspend fun createParty(nickname: String, maxMembers: Int, autoplayEnabled: Boolean): Result<PartyMembership> = runCatching {
        val server = resolveIdleServer()
        val request = JoinRequest(WiwyAccount.owner, deviceId, nickname.trim(), maxMembers = maxMembers, autoplayEnabled = autoplayEnabled)
        adopt(server, post("$server/api/parties", request))
    }

    suspend fun joinParty(code: String, nickname: String): Result<PartyMembership> = runCatching {
        val clean = cleanCode(code)
        // Checked before any request, so a kicked device gets the kick message without reaching
        // the server; the throw becomes this call's failed Result.
        refuseIfRecentlyKicked(clean)
        // The health check only updates the health flow. The address is used whether or not the
        // server answered.
        val server = resolveIdleServer()
        adopt(server, post("$server/api/parties/$clean/join", JoinRequest(WiwyAccount.owner, deviceId, nickname.trim())))
    }

    suspend fun previewParty(code: String): Result<PartyPreview> = previewPartyRequest(code)

    suspend fun leaveParty() = leavePartyBody()

    private suspend fun post(url: String, request: JoinRequest): PartyMembership {
        val response = http.post(url) { contentType(ContentType.Application.Json); setBody(request) }
        if (!response.status.isSuccess()) throw response.toPartyException()
        return response.body()
    }

    private fun adopt(server: String, membership: PartyMembership): PartyMembership {
        // Cancelled first, so no job of the previous party keeps running once the token and server
        // change.
        socketJob?.cancel()
        token = membership.token
        activePartyServerBase = server
        // Saved so resume can bring the party back after a restart.
        persistence.saveString("listen_together_code", membership.code)
        persistence.saveString("listen_together_token", membership.token)
        persistence.saveString("listen_together_active_server", server)
        // The membership's server time sets the clock before any state frame arrives.
        clock.sync(membership.serverMs)
        // The previous party's activity is cleared, so the list shows only this party.
        _activity.value = emptyList()
        _state.value = State(membership.code, Connection.CONNECTING, membership.you).withParty(membership.party)
        startSocket()
        return membership
    }

    private fun State.withParty(party: PartySnapshot) = copy(members = party.members, queue = party.queue, playback = party.playback)

    /** The idle server's address; its health is asked again once a minute, or at once when [force]d. */
    internal suspend fun resolveIdleServer(force: Boolean = false): String {
        val server = effectiveIdleServerBase
        val known = _health.value
        // An answer checked 30 s ago is reused and one from 61 s ago is asked again. force, or a
        // property that now names another server, asks again at once.
        if (force || known == null || known.server != server || System.currentTimeMillis() - known.checkedAtMs > HEALTH_KEPT_MS) {
            // A thrown request and a non-success status are both recorded as not ok.
            val ok = runCatching { http.get("$server/api/health").status.isSuccess() }.getOrDefault(false)
            _health.value = ServerHealth(server, ok, System.currentTimeMillis())
        }
        return server
    }

    /** A code typed or pasted: an invite link gives its code, else its letters and digits, upper-cased. */
    fun cleanCode(raw: String): String = JamInvite.parse(raw) ?: raw.filter { it.isLetterOrDigit() }.uppercase()

    internal fun refuseIfRecentlyKicked(code: String) {
        val (kickedCode, atMs) = kicked ?: return
        // Only the same code within ten minutes is refused. Kicked at time T, a join at T + 9 min
        // fails and one at T + 11 min goes through.
        if (kickedCode == code && System.currentTimeMillis() - atMs < KICK_KEPT_MS) {
            throw PartyException("kicked", "Entraste a esta fiesta desde otro dispositivo. Espera unos minutos para volver aquí.")
        }
    }

    internal fun redact(text: String?): String {
        val tok = token
        // Null gives an empty string; otherwise every occurrence of the current token is replaced.
        return if (text == null) "" else if (tok.isNullOrEmpty()) text else text.replace(tok, "<token>")
    }

    internal suspend fun HttpResponse.toPartyException(): PartyException {
        // A body that won't decode as ApiError, or a blank code, falls back to http_ plus the
        // status, such as http_503.
        val error = runCatching { body<ApiError>() }.getOrNull()
        val code = error?.code?.takeIf { it.isNotBlank() }
        return PartyException(code ?: "http_${status.value}", localizedPartyErrorMessage(code, status.value), status.value)
    }

    /** Keeps the socket open while in the party: each failure waits, twice as long each time up to 30 s. */
    private fun startSocket() {
        socketJob?.cancel()
        socketJob = scope.launch {
            // A mutable holder starting at 1 s, shared between this loop and runSocketLoopSession
            // so both see the same value.
            val backoff = Ref.LongRef().apply { element = 1000L }
            while (isActive) {
                // Leaving the party clears the code, which ends the loop here.
                val code = _state.value.code ?: break
                val server = activePartyServerBase ?: effectiveIdleServerBase
                val refused = try {
                    http.webSocket(server.replaceFirst("http", "ws") + "/api/parties/$code/socket", request = {
                        header("Authorization", "Bearer $token")
                    }) {
                        // Reset at open, so the silence check measures this socket rather than the
                        // gap before it.
                        lastFrameAtMs = System.currentTimeMillis()
                        launch { pingSession(this@webSocket) }
                        launch { reportSession(this@webSocket) }
                        // The pollers and loops end with this socket, so none takes an intent meant for the next one.
                        try { runSocketLoopSession(backoff) } finally { cancel() }
                    }
                    // A socket that closed on its own is not a refusal, so the loop retries.
                    false
                } catch (e: Exception) {
                    // The catch also takes cancellation, so a cancelled job stops here instead of
                    // logging and retrying.
                    ensureActive()
                    // redact keeps the bearer token out of the log.
                    DesktopTrackLog.log("listen together: socket failed: ${redact(e.message)}")
                    // The server refuses a socket for a token or party it no longer knows.
                    e is WebSocketException && Regex("\\b(401|404)\\b").containsMatchIn(e.message.orEmpty())
                }
                // Cleared after every attempt, whether the socket closed or failed.
                session = null
                if (refused) {
                    DesktopTrackLog.log("listen together: the server refused the party's socket")
                    // Launched on the scope instead of being called here, so the leave runs apart
                    // from this job, which stops at the break.
                    scope.launch { leaveParty() }
                    break
                }
                // A new party or a leave changed the code meanwhile. This retry was for the old
                // party, so the loop stops.
                if (_state.value.code != code) break
                _state.update { it.copy(connection = Connection.RECONNECTING) }
                delay(backoff.element)
                // Waits run 1, 2, 4, 8 and 16 s, then stay at 30 s.
                backoff.element = (backoff.element * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
        }
    }

    /**
     * Each ping carries the local send time, which onFrame reads from the pong as the start of the
     * round trip.
     */
    internal suspend fun pingLoop(live: DefaultClientWebSocketSession) {
        while (live.isActive) {
            sendFrame(live, buildJsonObject { put("type", "ping"); put("clientMs", System.currentTimeMillis()) })
            delay(PING_MS)
        }
    }

    internal suspend fun reportLoop(live: DefaultClientWebSocketSession) {
        while (live.isActive) {
            // A null report sends nothing that round. Otherwise every key of the report is copied
            // into the frame next to type.
            report()?.let { sendFrame(live, buildJsonObject { put("type", "report"); it.forEach { (k, v) -> put(k, v) } }) }
            delay(PING_MS)
        }
    }

    /** Hands an intent to the socket; the newest waits there while it reconnects. */
    internal fun sendIntent(intent: JsonObject) {
        // Outside a party the intent is dropped. On the conflated channel trySend never suspends,
        // and the newest intent replaces any older one not yet sent.
        if (_state.value.inParty) outgoing.trySend(intent)
    }

    internal fun onFrame(text: String) {
        // Any text, even one that won't parse, counts as a sign of life.
        lastFrameAtMs = System.currentTimeMillis()
        val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when (frame["type"]?.jsonPrimitive?.content) {
            "state" -> {
                frame["serverMs"]?.jsonPrimitive?.longOrNull?.let { clock.sync(it) }
                val party = json.decodeFromJsonElement<PartySnapshot>(frame["party"] ?: return)
                // A snapshot whose code differs from the current one is dropped, so a late frame
                // from a party already left cannot overwrite the state.
                _state.update { if (it.code == party.code) it.withParty(party) else it }
            }
            "pong" -> clock.sync(frame["serverMs"]!!.jsonPrimitive.long, frame["clientMs"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis())
            "activity" -> {
                val entry = json.decodeFromJsonElement<PartyActivity>(frame["activity"] ?: return)
                // Only the last 20 entries are kept.
                _activity.update { (it + entry).takeLast(20) }
            }
            // The host left and the party ended.
            "closed" -> scope.launch { leaveEndedMembership() }
            // The same user joined from another device: this one is out, and stays out of this party a while.
            "kicked" -> {
                // Recorded before leaving, while the code is still in the state;
                // refuseIfRecentlyKicked reads it.
                _state.value.code?.let { kicked = it to System.currentTimeMillis() }
                scope.launch { leaveEndedMembership() }
            }
        }
    }
}

/** Sends the queued intents while the socket is open. */
internal suspend fun pollOutgoing(live: DefaultClientWebSocketSession) {
    // receive suspends until an intent comes. The channel belongs to the object, so an intent
    // queued between sockets is sent by the next one.
    while (live.isActive) sendFrame(live, DesktopListenTogether.outgoing.receive())
}

/** Closes a socket silent for three pings, so that the loop opens another. */
internal suspend fun pollIncoming(live: DefaultClientWebSocketSession) {
    while (live.isActive) {
        delay(1_000)
        // Checked once a second, so the close comes between 15 and about 16 s after the last
        // frame.
        if (System.currentTimeMillis() - DesktopListenTogether.lastFrameAtMs > 15_000) {
            live.close()
            return
        }
    }
}
