/*
 * Acts as a second party member, driven from tests over REST and a WebSocket. create or join posts
 * the member's identity and takes the party code and token from the answer. It then opens the
 * party socket with that token and starts one reader coroutine. The reader fills party and frames,
 * which awaitParty watches. Call create or join first: code, token and socket stay unset until
 * then, and close cancels the reader before closing the client.
 */
package com.music.valdetec.desktop

import TestStandIns
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The other member of a party in the tests: a user of its own over REST and the party socket, as the server sees any program. */
class PartyPeer(val name: String = "Otra", private val userId: String = UUID.randomUUID().toString()) : AutoCloseable {
    /**
     * One client serves both the REST posts and the socket; webSocketSession needs the WebSockets
     * plugin installed.
     */
    private val http = HttpClient { install(WebSockets) }
    /**
     * Owns the reader coroutine, so that enter's runBlocking can return while frames keep
     * arriving; close cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    lateinit var code: String
    lateinit var token: String
    /**
     * Stays null until enter has run, so send before create or join fails on the !! with a
     * NullPointerException.
     */
    private var socket: DefaultClientWebSocketSession? = null
    /** The last `state` frame's party, and every frame's type as it came. */
    val party = MutableStateFlow<JsonObject?>(null)
    /**
     * Each frame's type is appended here, whatever the type, in arrival order.
     */
    val frames = MutableStateFlow<List<String>>(emptyList())

    /**
     * The two keys are merged into the identity body by enter; the returned peer allows chaining.
     */
    fun create(size: Int = 4, autoplay: Boolean = false) = enter("/api/parties", buildJsonObject { put("maxMembers", size); put("autoplayEnabled", autoplay) })

    /**
     * Sends only the identity fields.
     */
    fun join(code: String) = enter("/api/parties/$code/join", buildJsonObject {})

    /**
     * Extra keys are put after the identity ones, so a key repeated in extra replaces the identity
     * value.
     */
    private fun enter(path: String, extra: JsonObject): PartyPeer = runBlocking {
        val body = buildJsonObject {
            // userId is fixed for the peer, but each create or join sends a fresh deviceId.
            put("userId", userId); put("deviceId", UUID.randomUUID().toString()); put("displayName", name)
            extra.forEach { (k, v) -> put(k, v) }
        }
        // The status is not checked; an answer without code or token makes getValue throw
        // NoSuchElementException.
        val answer = Json.parseToJsonElement(http.post(TestStandIns.partyUrl + path) { setBody(body.toString()) }.bodyAsText()).jsonObject
        code = answer.getValue("code").jsonPrimitive.content
        token = answer.getValue("token").jsonPrimitive.content
        val live = http.webSocketSession(TestStandIns.partyUrl.replaceFirst("http", "ws") + "/api/parties/$code/socket") {
            header("Authorization", "Bearer $token")
        }
        socket = live
        scope.launch {
            for (frame in live.incoming) {
                // Non-text frames reach continue and are skipped.
                val message = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                val type = message.getValue("type").jsonPrimitive.content
                if (type == "state") party.value = message.getValue("party").jsonObject
                frames.value += type
            }
        }
        // Returns the peer itself for chaining.
        this@PartyPeer
    }

    fun send(frame: JsonObject) = runBlocking { socket!!.send(Frame.Text(frame.toString())) }

    fun leave() = runBlocking { http.post("${TestStandIns.partyUrl}/api/parties/$code/leave") { header("Authorization", "Bearer $token") } }

    /**
     * StateFlow.first checks the current value before waiting, so an already matching party
     * returns at once. A timeout, or an exception from check, turns into an AssertionError that
     * shows the last party seen.
     */
    fun awaitParty(what: String, check: (JsonObject) -> Boolean): JsonObject = runBlocking {
        runCatching { withTimeout(15_000) { party.first { it != null && check(it) }!! } }
            .getOrElse { throw AssertionError("peer waited for $what; party ${party.value}") }
    }

    override fun close() {
        scope.cancel()
        http.close()
    }
}
