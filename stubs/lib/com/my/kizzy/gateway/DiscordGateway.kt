// A small own version of the Discord presence library's gateway client (no registry here serves the library),
// written for this project: the gateway's JSON protocol over a WebSocket, the members the app calls.
package com.my.kizzy.gateway

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * One session with Discord's gateway at [url] for a user [token]: HELLO, IDENTIFY with heartbeats running, READY,
 * then each presence of [presences] as a presence update (op 3). [connect] returns when the socket closes, with the
 * close code (4004: the token was refused).
 */
class DiscordWebSocket(private val http: HttpClient, private val url: String, private val token: String) {
    private var sequence: Long? = null

    suspend fun connect(presences: Flow<JsonObject>, onReady: (JsonObject) -> Unit = {}): Int? {
        var code: Int? = null
        http.webSocket(url) {
            suspend fun send(op: Int, d: JsonElement) = send(Frame.Text(buildJsonObject { put("op", op); put("d", d) }.toString()))
            suspend fun beat() = send(HEARTBEAT, sequence?.let { JsonPrimitive(it) } ?: JsonNull)
            coroutineScope {
                val ready = CompletableDeferred<Unit>()
                val jobs = mutableListOf(launch {
                    ready.await()
                    presences.collect { send(3, it) }
                })
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val message = Json.parseToJsonElement(frame.readText()).jsonObject
                    message["s"]?.jsonPrimitive?.longOrNull?.let { sequence = it }
                    when (message["op"]?.jsonPrimitive?.int) {
                        HELLO -> {
                            val interval = message["d"]!!.jsonObject["heartbeat_interval"]!!.jsonPrimitive.long
                            jobs += launch { heartbeats(interval) { beat() } }
                            send(IDENTIFY, identify())
                        }
                        HEARTBEAT -> beat()
                        DISPATCH -> if (message["t"]?.jsonPrimitive?.content == "READY") {
                            onReady(message["d"]!!.jsonObject)
                            ready.complete(Unit)
                        }
                        RECONNECT, INVALID_SESSION -> break
                    }
                }
                jobs.forEach { it.cancel() }
            }
            runCatching { close() }
            code = closeReason.await()?.code?.toInt()
        }
        return code
    }

    /** Beats every [interval] ms, timed by the monotonic clock so that a slow send does not push the next beat. */
    private suspend fun heartbeats(interval: Long, beat: suspend () -> Unit) {
        var next = elapsedRealtimeMs() + interval
        while (true) {
            delay((next - elapsedRealtimeMs()).coerceAtLeast(0))
            beat()
            next += interval
        }
    }

    private fun identify() = buildJsonObject {
        put("token", token)
        put("capabilities", 65)
        put("compress", false)
        putJsonObject("properties") {
            put("os", System.getProperty("os.name").orEmpty())
            put("browser", "Discord Client")
            put("device", "desktop")
        }
    }

    private companion object {
        const val DISPATCH = 0
        const val HEARTBEAT = 1
        const val IDENTIFY = 2
        const val RECONNECT = 7
        const val INVALID_SESSION = 9
        const val HELLO = 10
    }
}
