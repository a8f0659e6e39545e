// Stand-in for Discord's REST API (/api/v10) and its gateway (a WebSocket at /gateway), written for this project.
package stubs.servers

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DiscordStandInUser(val id: String, val username: String, val globalName: String)

/** The user tokens the stand-in knows; it starts with the demo user's, tests add theirs. */
object DiscordStandInUsers {
    val tokens = ConcurrentHashMap(mapOf("demo-discord-token" to DiscordStandInUser("100000000000000001", "demo", "Demo")))
}

private fun user(u: DiscordStandInUser) = buildJsonObject { put("id", u.id); put("username", u.username); put("global_name", u.globalName); put("avatar", null as String?) }

/**
 * Starts the stand-in on 127.0.0.1 ([port] 0 = any free port). Besides Discord's paths it lists the presence each
 * connected user last sent (op 3 `d`, by user id) at `/stand-in/presences`.
 */
fun startDiscordStandIn(port: Int = 0): EmbeddedServer<*, *> {
    val presences = ConcurrentHashMap<String, JsonObject>()
    return embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            get("/api/v10/users/@me") {
                networkLatency()
                val u = DiscordStandInUsers.tokens[call.request.headers["Authorization"]]
                if (u == null) call.respondText("""{"message": "401: Unauthorized", "code": 0}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                else call.respondText(user(u).toString(), ContentType.Application.Json)
            }
            post("/api/v10/applications/{id}/external-assets") {
                networkLatency()
                if (DiscordStandInUsers.tokens[call.request.headers["Authorization"]] == null)
                    return@post call.respondText("""{"message": "401: Unauthorized", "code": 0}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
                val urls = Json.parseToJsonElement(call.receiveText()).jsonObject["urls"]!!.jsonArray.map { it.jsonPrimitive.content }
                val assets = urls.map { url ->
                    val key = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.take(22)
                    buildJsonObject { put("url", url); put("external_asset_path", "external/$key/${url.replaceFirst("://", "/")}") }
                }
                call.respondText(JsonArray(assets).toString(), ContentType.Application.Json)
            }
            get("/stand-in/presences") { call.respondText(JsonObject(presences).toString(), ContentType.Application.Json) }
            webSocket("/gateway") {
                suspend fun send(op: Int, d: JsonObject? = null, t: String? = null, s: Int? = null) =
                    send(Frame.Text(buildJsonObject { put("op", op); d?.let { put("d", it) }; put("t", t); put("s", s) }.toString()))
                send(10, buildJsonObject { put("heartbeat_interval", 41250) })
                var me: DiscordStandInUser? = null
                var held: JsonObject? = null
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        // Invalid JSON throws here and ends the session, where Discord closes with
                        // code 4002.
                        val message = Json.parseToJsonElement(frame.readText()).jsonObject
                        // Any opcode but 1, 2 and 3, Discord's resume (6) among them, closes the
                        // socket with 4001 here.
                        when (message["op"]?.jsonPrimitive?.int) {
                            1 -> send(11)
                            2 -> {
                                me = DiscordStandInUsers.tokens[message["d"]?.jsonObject?.get("token")?.jsonPrimitive?.content]
                                    ?: return@webSocket close(CloseReason(4004, "Authentication failed."))
                                // The sequence stays fixed at 1, and READY carries only v, user
                                // and session_id, unlike Discord's, which also has fields such as
                                // guilds and resume_gateway_url.
                                send(0, buildJsonObject { put("v", 10); put("user", user(me)); put("session_id", UUID.randomUUID().toString()) }, "READY", 1)
                            }
                            3 -> {
                                val u = me ?: return@webSocket close(CloseReason(4003, "Not authenticated."))
                                held = message["d"]!!.jsonObject.also { presences[u.id] = it }
                            }
                            else -> return@webSocket close(CloseReason(4001, "Unknown opcode."))
                        }
                    }
                } finally {
                    me?.let { u -> held?.let { presences.remove(u.id, it) } }
                }
            }
        }
    }.start(wait = false)
}
