package com.music.bitchord.desktop

import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.sources.StreamFormat
import com.music.valdetec.desktop.DesktopAddonClient
import com.music.valdetec.desktop.DesktopAddonNotFound
import com.music.valdetec.desktop.DesktopAddonTrackRef
import com.music.valdetec.desktop.DesktopSpineModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

enum class DesktopSourceKind { ADDON, MODULE }

/** A music source the user added: an addon at [url], or the module index at [url]. */
@Serializable
data class DesktopSourceConfig(val id: String, val kind: DesktopSourceKind, val url: String, val name: String)

/** The sources the user added and the order of all of them, YouTube Music ("youtube") among them; saved. */
object DesktopSources {
    const val YOUTUBE = "youtube"
    private val persistence = DesktopPersistence()
    private val json = DesktopAddonClient.json
    private val _configs = MutableStateFlow(
        runCatching { json.decodeFromString(ListSerializer(DesktopSourceConfig.serializer()), persistence.string("sources", "[]")) }.getOrDefault(emptyList()),
    )
    val configs: StateFlow<List<DesktopSourceConfig>> = _configs
    private val _order = MutableStateFlow(
        runCatching { json.decodeFromString(ListSerializer(String.serializer()), persistence.string("source_order", "[]")) }.getOrDefault(emptyList()),
    )
    private val _youtubeEnabled = MutableStateFlow(persistence.boolean("youtube_source_enabled", true))
    val youtubeEnabled: StateFlow<Boolean> = _youtubeEnabled

    /** Every source's id, in the user's order; YouTube Music first unless moved. */
    fun order(): List<String> {
        val ids = listOf(YOUTUBE) + _configs.value.map { it.id }
        return _order.value.filter { it in ids } + ids.filter { it !in _order.value }
    }

    fun setOrder(ids: List<String>) {
        _order.value = ids
        persistence.saveString("source_order", json.encodeToString(ListSerializer(String.serializer()), ids))
    }

    /** Adds [config], or replaces the one with its id. */
    fun save(config: DesktopSourceConfig) {
        val list = _configs.value
        saveConfigs(if (list.any { it.id == config.id }) list.map { if (it.id == config.id) config else it } else list + config)
        setOrder(order())
    }

    fun remove(id: String) {
        saveConfigs(_configs.value.filter { it.id != id })
        setOrder(order())
    }

    fun setYoutubeEnabled(enabled: Boolean) {
        persistence.saveBoolean("youtube_source_enabled", enabled)
        _youtubeEnabled.value = enabled
    }

    private fun saveConfigs(list: List<DesktopSourceConfig>) {
        _configs.value = list
        persistence.saveString("sources", json.encodeToString(ListSerializer(DesktopSourceConfig.serializer()), list))
    }
}

/** Asks an addon (or a module, which speaks the same requests) for a song: search, the matching hit, its stream. */
private suspend fun addonStream(client: DesktopAddonClient, config: DesktopSourceConfig, song: Song): DesktopStream {
    val manifest = client.manifest().getOrNull()
    val hits = client.search("${song.title} ${song.artist}", manifest).getOrThrow()
        .map { Song(it.id, it.title, it.artist, null, it.album, (it.durationMs / 1000).toInt(), sourceQuality = it.quality) }
    val hit = SourceAdapterMatch.pick(song, hits) ?: throw DesktopAddonNotFound()
    val ref = DesktopAddonTrackRef(config.id, hit.videoId)
    val stream = client.stream(ref.trackId, manifest).getOrThrow()
    val track = stream.track
    NerdStats.onSourceStream(
        song.videoId,
        StreamFormat(track.mimeType, track.bitrate?.let { it / 1000 }, track.sampleRate?.toInt(), null, track.bitDepth),
        config.name,
    )
    return DesktopStream(stream.url, stream.headers, sourceId = ref.sourceId)
}

/** Addon sources: their health line and an adapter per config. */
object DesktopAddonSource {
    /** The addon's name and version, or that it answers searches when it has no manifest. */
    suspend fun health(config: DesktopSourceConfig): Result<String> {
        val client = DesktopAddonClient(config.url)
        return client.manifest().map { "${it.name} ${it.version}".trim() }
            .recoverCatching { client.probeSearch().getOrThrow(); "Responde a búsquedas" }
    }

    fun adapter(config: DesktopSourceConfig): DesktopSourceRegistry.SourceAdapter = object : DesktopSourceRegistry.SourceAdapter {
        private val client = DesktopAddonClient(config.url)
        override val id = config.id
        override val name = config.name

        override suspend fun resolve(song: Song, quality: String): Result<DesktopStream> = runCatching { addonStream(client, config, song) }
    }
}

/** Module sources: an index of modules, each asked in order at its download address with the addon requests. */
object DesktopModuleSource {
    /** The modules of an index: every "category:" array's entries. */
    fun parseIndex(body: String): List<DesktopSpineModule> {
        val root = DesktopAddonClient.json.parseToJsonElement(body) as JsonObject
        return root.filterKeys { it.startsWith("category:") }.values.filterIsInstance<JsonArray>().flatten()
            .map { DesktopAddonClient.json.decodeFromJsonElement(DesktopSpineModule.serializer(), it) }
    }

    private suspend fun modules(config: DesktopSourceConfig): List<DesktopSpineModule> =
        parseIndex(DesktopAddonClient.fetch(config.url).getOrThrow()).filter { it.download.isNotBlank() }

    suspend fun health(config: DesktopSourceConfig): Result<String> = runCatching { "${modules(config).size} módulos" }

    fun adapter(config: DesktopSourceConfig): DesktopSourceRegistry.SourceAdapter = object : DesktopSourceRegistry.SourceAdapter {
        override val id = config.id
        override val name = config.name

        override suspend fun resolve(song: Song, quality: String): Result<DesktopStream> = runCatching {
            var last: Throwable = DesktopAddonNotFound()
            for (module in modules(config)) {
                runCatching { addonStream(DesktopAddonClient(module.download), config, song) }.onSuccess { return@runCatching it }.onFailure { last = it }
            }
            throw last
        }
    }
}
