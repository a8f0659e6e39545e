package com.music.valdetec.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** A failure an addon or module answered with, or its address being unusable. */
open class DesktopAddonException(message: String) : Exception(message)

class DesktopAddonNotFound : DesktopAddonException("Not found")

/** A setting an addon declares: its query parameter and the values it takes (the first is the default). */
@Serializable
data class DesktopAddonSetting(val key: String, val options: List<DesktopAddonSettingOption> = emptyList())

/** What an addon says about itself at `manifest.json`. */
@Serializable
data class DesktopAddonManifest(
    val id: String,
    val name: String = "",
    val version: String = "",
    val resources: List<String> = emptyList(),
    val settings: List<DesktopAddonSetting> = emptyList(),
) {
    /** Playable when it declares search (a stream for each hit goes with it). */
    fun isPlayable(): Boolean = "search" in resources
}

/** What a pasted address turned out to be. */
sealed class DesktopDetectedFormat {
    data class Unsupported(val reason: String) : DesktopDetectedFormat()
    data class ModuleIndex(val count: Int, val url: String) : DesktopDetectedFormat()
    data class Addon(val manifest: DesktopAddonManifest, val base: String) : DesktopDetectedFormat()
}

/** An addon's search hit. */
@Serializable
data class DesktopAddonTrack(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val durationMs: Long = 0,
    val quality: String = "",
)

@Serializable
data class DesktopAddonSearch(val tracks: List<DesktopAddonTrack> = emptyList())

/** Where an addon's track plays from, with the headers to send and what the stream holds. */
@Serializable
data class DesktopAddonStream(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val track: DesktopModuleStreamTrack = DesktopModuleStreamTrack(),
)

/** A setting value as a query parameter: a string or number as is, a switch as true/false, else its JSON. */
fun JsonElement.asQueryValue(): String = (this as? JsonPrimitive)?.let { it.booleanOrNull?.toString() ?: it.content } ?: toString()

/**
 * The addon protocol at [base]: `manifest.json`, then the resources it names, `search?q=` and `stream?id=`, each with
 * the declared settings as query parameters (dolby_atmos from [DesktopAddonSettings], the others their first option).
 */
class DesktopAddonClient(base: String) {
    val base = normalizeBase(base)

    suspend fun manifest(): Result<DesktopAddonManifest> = get(manifestUrl(base), emptyList()).mapCatching { json.decodeFromString(DesktopAddonManifest.serializer(), it) }

    suspend fun search(query: String, manifest: DesktopAddonManifest? = null): Result<List<DesktopAddonTrack>> =
        get("$base/search", listOf("q" to query) + settingsQuery(manifest)).mapCatching { json.decodeFromString(DesktopAddonSearch.serializer(), it).tracks }

    suspend fun stream(id: String, manifest: DesktopAddonManifest? = null): Result<DesktopAddonStream> =
        get("$base/stream", listOf("id" to id) + settingsQuery(manifest)).mapCatching { json.decodeFromString(DesktopAddonStream.serializer(), it) }

    /** One search, to tell whether an address without a manifest answers as an addon. */
    suspend fun probeSearch(): Result<List<DesktopAddonTrack>> = search("test")

    private fun settingsQuery(manifest: DesktopAddonManifest?): List<Pair<String, String>> = manifest?.settings.orEmpty().mapNotNull { setting ->
        if (setting.key == "dolby_atmos") setting.key to DesktopAddonSettings.dolbyAtmosEnabled.toString()
        else setting.options.firstOrNull()?.stringValue?.let { setting.key to it }
    }

    private suspend fun get(url: String, query: List<Pair<String, String>>): Result<String> =
        fetch(URLBuilder().takeFrom(url).apply { query.forEach { (k, v) -> parameters.append(k, v) } }.buildString())

    companion object {
        const val USER_AGENT = "WiwyMusic-Desktop"
        val json = Json { ignoreUnknownKeys = true }
        private val http = HttpClient(CIO) {
            install(HttpTimeout) { requestTimeoutMillis = 20_000L }
        }

        /** The addon's base: the address without a trailing "/" or "/manifest.json". */
        fun normalizeBase(url: String): String = url.trim().trimEnd('/').removeSuffix("/manifest.json").trimEnd('/')

        fun manifestUrl(base: String): String = normalizeBase(base) + "/manifest.json"

        /** The JSON at [url]; a 404, a server error and any other status fail with their own exception. */
        suspend fun fetch(url: String): Result<String> = runCatching {
            val response = http.get(url) {
                header("Accept", "application/json")
                header("User-Agent", USER_AGENT)
            }
            when (response.status.value) {
                in 200..299 -> response.bodyAsText()
                404 -> throw DesktopAddonNotFound()
                in 500..Int.MAX_VALUE -> throw DesktopAddonUnavailable("HTTP ${response.status.value}")
                else -> throw DesktopAddonException("HTTP ${response.status.value}")
            }
        }
    }
}
