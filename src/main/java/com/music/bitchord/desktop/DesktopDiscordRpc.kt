package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.valdetec.data.listentogether.JamInvite
import com.my.kizzy.gateway.DiscordWebSocket
import com.my.kizzy.rpc.RpcImage
import com.my.kizzy.rpc.UserInfo
import com.my.kizzy.utils.toRpcImage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Discord Rich Presence: while it is on and a token is kept, a gateway session shows what plays. Turning it off
 * or signing out closes the session; a new token or a dropped connection opens a new one.
 */
object DesktopDiscordRpc {
    private val apiUrl get() = System.getProperty("wiwymusic.discord.url", "https://discord.com/api/v10")
    private val gatewayUrl get() = System.getProperty("wiwymusic.discordgateway.url", "wss://gateway.discord.gg/?v=10&encoding=json")
    /** The app's Discord application, under which outside artwork is registered. */
    private const val APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID"
    private val http = HttpClient(CIO) {
        install(WebSockets)
        install(HttpTimeout) { connectTimeoutMillis = 10_000 }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val playback = MutableStateFlow<DesktopPlaybackState?>(null)
    /** Artwork URL to its `mp:` path, once Discord has registered it. */
    private val artwork = ConcurrentHashMap<String, String>()

    init {
        scope.launch {
            combine(DesktopDiscordSettings.enabled, DesktopDiscordSettings.token) { on, token -> token.takeIf { on && it.isNotEmpty() } }
                .distinctUntilChanged()
                .collectLatest { token -> if (token != null) stayConnected(token) }
        }
    }

    fun setEnabled(value: Boolean) = DesktopDiscordSettings.setEnabled(value)

    fun onPlaybackStateChanged(state: DesktopPlaybackState?) {
        playback.value = state
    }

    private suspend fun stayConnected(token: String) {
        while (true) {
            val code = try {
                DiscordWebSocket(http, gatewayUrl, token).connect(presences(token))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                DesktopTrackLog.log("Discord: ${e.message}")
                null
            }
            if (code == 4004) return DesktopTrackLog.log("Discord refused the token")
            delay(5_000)
        }
    }

    /** A presence each time what shows changes: the song, playing or not, a seek, or a setting. */
    private fun presences(token: String): Flow<JsonObject> = with(DesktopDiscordSettings) {
        val shown = listOf(activityName, activityType, status, useDetails, button1Text, button1Visible, button2Text, button2Visible)
        combine(shown + playback) { values -> values.toList().dropLast(1) + (values.last() as DesktopPlaybackState?).let { listOf(it?.song, it?.isPlaying, it?.seeks) } }
            .distinctUntilChanged()
            .map { presence(playback.value, token) }
    }

    private suspend fun presence(state: DesktopPlaybackState?, token: String): JsonObject = with(DesktopDiscordSettings) {
        val song = state?.song
        val image = song?.thumbnailUrl?.toRpcImage()?.let { image(it, token) }
        val buttons = listOfNotNull(
            (button1Text.value to "https://www.youtube.com/watch?v=${song?.videoId}").takeIf { button1Visible.value && it.first.isNotBlank() },
            (button2Text.value to JamInvite.ORIGIN).takeIf { button2Visible.value && it.first.isNotBlank() },
        )
        buildJsonObject {
            put("since", 0)
            put("status", status.value)
            put("afk", false)
            putJsonArray("activities") {
                if (song != null) addJsonObject {
                    put("name", activityName.value)
                    put("type", when (activityType.value) { "playing" -> 0; "watching" -> 3; "competing" -> 5; else -> 2 })
                    put("application_id", APPLICATION_ID)
                    if (useDetails.value) {
                        put("details", song.title)
                        put("state", song.artist)
                    }
                    if (state.isPlaying) putJsonObject("timestamps") {
                        val start = System.currentTimeMillis() - state.positionMs - (System.nanoTime() - state.positionSampledAtNanos) / 1_000_000
                        put("start", start)
                        if (state.durationMs > 0) put("end", start + state.durationMs)
                    }
                    if (image != null) putJsonObject("assets") {
                        put("large_image", image)
                        song.albumName?.let { put("large_text", it) }
                    }
                    if (buttons.isNotEmpty()) {
                        putJsonArray("buttons") { buttons.forEach { add(it.first) } }
                        putJsonObject("metadata") { putJsonArray("button_urls") { buttons.forEach { add(it.second) } } }
                    }
                }
            }
        }
    }

    /** The image's `mp:` path; an outside URL is registered with Discord first (null when that fails). */
    private suspend fun image(image: RpcImage, token: String): String? = when (image) {
        is RpcImage.DiscordImage -> "mp:${image.path}"
        is RpcImage.ExternalImage -> artwork[image.path] ?: runCatching {
            val response = http.post("$apiUrl/applications/$APPLICATION_ID/external-assets") {
                header(HttpHeaders.Authorization, token)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { putJsonArray("urls") { add(image.path) } }.toString())
            }
            check(response.status.isSuccess()) { "external-assets ${response.status.value}" }
            "mp:" + Json.parseToJsonElement(response.bodyAsText()).jsonArray[0].jsonObject["external_asset_path"]!!.jsonPrimitive.content
        }.onFailure { DesktopTrackLog.log("Discord artwork: ${it.message}") }.getOrNull()?.also { artwork[image.path] = it }
    }

    /** The account a token belongs to; null when Discord refuses the token. */
    internal suspend fun userInfo(token: String): UserInfo? {
        val response = http.get("$apiUrl/users/@me") { header(HttpHeaders.Authorization, token) }
        if (response.status == HttpStatusCode.Unauthorized) return null
        check(response.status.isSuccess()) { "Discord no respondió (${response.status.value})" }
        val user = Json.parseToJsonElement(response.bodyAsText()).jsonObject
        val username = user["username"]!!.jsonPrimitive.content
        return UserInfo(user["id"]!!.jsonPrimitive.content, username, user["global_name"]?.jsonPrimitive?.contentOrNull ?: username, user["avatar"]?.jsonPrimitive?.contentOrNull)
    }
}

/** The Discord token dialog's save: with the account it belongs to the token is kept and the dialog closes. */
fun desktopDiscordTokenDialogSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    token: MutableState<String>,
    error: MutableState<String>,
    onDismiss: () -> Unit,
) {
    val value = token.value.trim()
    if (value.isEmpty()) {
        error.value = "Pega tu token de Discord"
        return
    }
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            val info = DesktopDiscordRpc.userInfo(value)
            if (info == null) error.value = "Discord no aceptó el token: revisa que esté completo y vigente"
            else {
                DesktopDiscordSettings.setToken(value, info)
                onDismiss()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo comprobar el token de Discord"
        } finally {
            busy.value = false
        }
    }
}
