// Stand-in for the listen-together party server (REST and the party socket), written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Starts the stand-in on 127.0.0.1 without blocking; port 0 picks a free port (see [baseUrl]). */
fun startPartyStandIn(port: Int = 0): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        PartyServer().install(this)
    }.start(wait = false)

private class PartyFail(val status: Int, val code: String) : Exception(code)

private class Member(val id: String, val userId: String, val token: String, val name: String, val avatarUrl: String?, val isHost: Boolean) {
    var socket: DefaultWebSocketServerSession? = null
    var report: JsonObject? = null
}

private class Party(val code: String, val maxMembers: Int, val autoplay: Boolean) {
    val members = mutableListOf<Member>()
    var seq = 0L
    var index = -1
    var items: JsonElement = JsonArray(emptyList())
    var videoId: String? = null
    var playing = false
    var positionMs = 0L
    var atServerMs = System.currentTimeMillis()
}

/** Parties live in memory; every change is pushed to the members' sockets as a `state` frame. */
private class PartyServer {
    private val parties = HashMap<String, Party>()
    private val creates = HashMap<String, MutableList<Long>>()
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()

    fun install(app: io.ktor.server.application.Application) = app.routing {
        get("/api/health") { call.respondText("""{"ok":true}""", ContentType.Application.Json) }
        post("/api/parties") {
            answer(call) {
                val body = request(call)
                val size = body["maxMembers"]?.jsonPrimitive?.intOrNull ?: 10
                if (size !in 2..10) throw PartyFail(422, "invalid_capacity")
                val user = body.str("userId")
                val now = System.currentTimeMillis()
                val recent = creates.getOrPut(user) { mutableListOf() }.apply { removeAll { now - it > 60_000 } }
                if (recent.size >= 2) throw PartyFail(429, "create_rate_limited")
                recent += now
                val code = generateSequence { (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }.first { it !in parties }
                val party = Party(code, size, body["autoplayEnabled"]?.jsonPrimitive?.booleanOrNull ?: false)
                parties[code] = party
                membership(party, join(party, body, host = true))
            }
        }
        get("/api/parties/{code}/preview") {
            answer(call) {
                val party = party(call)
                buildJsonObject {
                    put("code", party.code)
                    put("maxMembers", party.maxMembers)
                    putJsonArray("members") {
                        party.members.forEach { m -> add(buildJsonObject { put("displayName", m.name); put("avatarUrl", m.avatarUrl); put("isHost", m.isHost) }) }
                    }
                }
            }
        }
        post("/api/parties/{code}/join") {
            var replaced: Member? = null
            answer(call) {
                val party = party(call)
                val body = request(call)
                // The same user joining again (another device) takes the place of its earlier member.
                replaced = party.members.firstOrNull { it.userId == body.str("userId") }
                if (replaced == null && party.members.size >= party.maxMembers) throw PartyFail(409, "party_full")
                replaced?.let { party.members.remove(it) }
                val you = join(party, body, host = replaced?.isHost ?: false)
                activity(party, "join", you.name)
                membership(party, you)
            }
            replaced?.socket?.let { send(it, buildJsonObject { put("type", "kicked") }); it.close() }
            parties[call.parameters["code"]]?.let { pushState(it) }
        }
        post("/api/parties/{code}/leave") {
            var closed: List<Member> = emptyList()
            answer(call) {
                val party = party(call)
                val member = party.members.firstOrNull { it.token == bearer(call) } ?: throw PartyFail(401, "bad_token")
                party.members.remove(member)
                if (member.isHost) {
                    // The host leaving ends the party for everyone.
                    parties.remove(party.code)
                    closed = party.members.toList()
                } else {
                    activity(party, "leave", member.name)
                }
                member.socket?.close()
                buildJsonObject { put("ok", true) }
            }
            closed.forEach { m -> m.socket?.let { send(it, buildJsonObject { put("type", "closed") }); it.close() } }
            parties[call.parameters["code"]]?.let { pushState(it) }
        }
        route("/api/parties/{code}/socket") {
            // Refused before the upgrade: 404 for no party, 401 for a token that is no member's.
            (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
                val fail = lock.withLock {
                    val party = parties[call.parameters["code"]]
                    when {
                        party == null -> PartyFail(404, "no_such_party")
                        party.members.none { it.token == bearer(call) } -> PartyFail(401, "bad_token")
                        else -> null
                    }
                }
                if (fail != null) {
                    error(call, fail)
                    finish()
                }
            }
            webSocket { socket(this) }
        }
    }

    private suspend fun socket(session: DefaultWebSocketServerSession) {
        val (party, member) = lock.withLock {
            val party = parties[session.call.parameters["code"]] ?: return
            party to (party.members.firstOrNull { it.token == bearer(session.call) } ?: return)
        }
        member.socket = session
        send(session, lock.withLock { stateFrame(party) })
        for (frame in session.incoming) {
            val message = (frame as? Frame.Text)?.let { runCatching { json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() } ?: continue
            when (message["type"]?.jsonPrimitive?.contentOrNull) {
                "ping" -> send(session, buildJsonObject {
                    put("type", "pong"); put("clientMs", message["clientMs"] ?: JsonNull); put("serverMs", System.currentTimeMillis())
                })
                "report" -> member.report = message
                "intent" -> {
                    lock.withLock {
                        if (member !in party.members) return@withLock
                        party.items = message["queue"] ?: JsonArray(emptyList())
                        party.seq++
                        party.index = message["index"]?.jsonPrimitive?.intOrNull ?: -1
                        party.videoId = message["videoId"]?.jsonPrimitive?.contentOrNull
                        party.playing = message["playing"]?.jsonPrimitive?.booleanOrNull ?: false
                        party.positionMs = message["positionMs"]?.jsonPrimitive?.longOrNull ?: 0
                        party.atServerMs = System.currentTimeMillis()
                        activity(party, "intent", member.name, party.videoId.orEmpty())
                    }
                    pushState(party)
                }
            }
        }
        if (member.socket === session) member.socket = null
    }

    private fun join(party: Party, body: JsonObject, host: Boolean): Member {
        val member = Member(
            UUID.randomUUID().toString(), body.str("userId"), UUID.randomUUID().toString(), body.str("displayName"),
            body["avatarUrl"]?.jsonPrimitive?.contentOrNull, host,
        )
        body.str("deviceId")
        party.members += member
        return member
    }

    private fun membership(party: Party, you: Member) = buildJsonObject {
        put("code", party.code)
        put("token", you.token)
        put("you", memberJson(you))
        put("party", partyJson(party))
        put("serverMs", System.currentTimeMillis())
    }

    private fun memberJson(m: Member) = buildJsonObject { put("memberId", m.id); put("displayName", m.name); put("avatarUrl", m.avatarUrl); put("isHost", m.isHost) }

    private fun partyJson(party: Party) = buildJsonObject {
        put("code", party.code)
        put("maxMembers", party.maxMembers)
        put("members", JsonArray(party.members.map(::memberJson)))
        put("queue", buildJsonObject { put("seq", party.seq); put("index", party.index); put("items", party.items) })
        put("playback", buildJsonObject {
            put("videoId", party.videoId); put("playing", party.playing); put("positionMs", party.positionMs)
            put("atServerMs", party.atServerMs); put("queueSeq", party.seq); put("queueIndex", party.index)
            put("autoplayEnabled", party.autoplay)
            // The host supplies the autoplay songs.
            put("autoplaySupplier", party.members.firstOrNull { it.isHost }?.id)
        })
    }

    private fun stateFrame(party: Party) =
        buildJsonObject { put("type", "state"); put("party", partyJson(party)); put("serverMs", System.currentTimeMillis()) }

    private val activities = HashMap<String, MutableList<JsonObject>>()

    /** Activity goes to every member's socket as it happens. */
    private fun activity(party: Party, action: String, by: String, detail: String = "") {
        val entry = buildJsonObject { put("action", action); put("by", by); put("atMs", System.currentTimeMillis()); put("detail", detail) }
        activities.getOrPut(party.code) { mutableListOf() } += entry
        val frame = buildJsonObject { put("type", "activity"); put("activity", entry) }
        party.members.mapNotNull { it.socket }.forEach { s -> s.outgoing.trySend(Frame.Text(frame.toString())) }
    }

    private suspend fun pushState(party: Party) {
        val (frame, sockets) = lock.withLock { stateFrame(party) to party.members.mapNotNull { it.socket } }
        sockets.forEach { send(it, frame) }
    }

    private suspend fun send(session: DefaultWebSocketServerSession, frame: JsonObject) {
        runCatching { session.send(Frame.Text(frame.toString())) }
    }

    private suspend fun request(call: ApplicationCall): JsonObject =
        runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrElse { throw PartyFail(400, "invalid_json") }

    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: throw PartyFail(422, "validation_error")

    private fun party(call: ApplicationCall) = parties[call.parameters["code"]] ?: throw PartyFail(404, "no_such_party")

    private fun bearer(call: ApplicationCall) = call.request.headers["Authorization"]?.removePrefix("Bearer ")

    private suspend fun answer(call: ApplicationCall, handle: suspend () -> JsonObject) {
        networkLatency()
        val result = runCatching { lock.withLock { handle() } }
        result.onSuccess { call.respondText(it.toString(), ContentType.Application.Json) }
            .onFailure { error(call, it as? PartyFail ?: throw it) }
    }

    private suspend fun error(call: ApplicationCall, fail: PartyFail) = call.respondText(
        buildJsonObject { put("error", fail.code); put("message", fail.code) }.toString(),
        ContentType.Application.Json, HttpStatusCode.fromValue(fail.status),
    )
}
