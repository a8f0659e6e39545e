package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.data.innertube.StreamResolver
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/** The music sources a song's audio can come from, best first. */
object DesktopSourceRegistry {
    interface SourceAdapter {
        val id: String
        /** Shown in the nerd stats. */
        val name: String

        suspend fun resolve(song: Song, quality: String): Result<DesktopStream>
    }

    /** YouTube Music, through the stream resolver (InnerTube's player endpoint, then extraction). */
    val youtube: SourceAdapter = object : SourceAdapter {
        override val id = "youtube"
        override val name = "YouTube Music"

        override suspend fun resolve(song: Song, quality: String): Result<DesktopStream> = runCatching {
            val maxKbps = DesktopAudioQuality.entries.firstOrNull { it.name == quality }?.maxKbps ?: Int.MAX_VALUE
            val stream = StreamResolver.innerTubeXStream(song.videoId, maxKbps, false)
                ?: StreamResolver.newPipeStream(song.videoId) { StreamResolver.underCeiling(it, maxKbps) ?: StreamResolver.pickForQuality(it) }
            DesktopStream(stream.url, windowedReads = true, sourceId = id)
        }
    }

    private val made = HashMap<DesktopSourceConfig, SourceAdapter>()

    /**
     * The enabled sources in the user's order: the ones before YouTube are raced for a better stream, the ones after
     * it asked when YouTube has none.
     */
    val adapters: List<SourceAdapter>
        get() {
            val configs = DesktopSources.configs.value.associateBy { it.id }
            return DesktopSources.order().mapNotNull { id ->
                if (id == DesktopSources.YOUTUBE) youtube.takeIf { DesktopSources.youtubeEnabled.value }
                else configs[id]?.let { config ->
                    synchronized(made) {
                        made.getOrPut(config) { if (config.kind == DesktopSourceKind.ADDON) DesktopAddonSource.adapter(config) else DesktopModuleSource.adapter(config) }
                    }
                }
            }
        }

    fun adapterFor(id: String?): SourceAdapter? = adapters.firstOrNull { it.id == id }

    /** The adapter's stream for [song], or null when it has none. */
    suspend fun openBest(adapter: SourceAdapter, song: Song, quality: String): DesktopStream? =
        adapter.resolve(song, quality).getOrNull()

    suspend fun firstSubstitute(sources: List<SourceAdapter>, song: Song, quality: String): DesktopStream? = coroutineScope {
		// Try every source at once; the first to find it wins.
		val running = sources.map { async { DesktopSourceRegistry.openBest(it, song, quality) } }.toMutableList()
		try {
			while (running.isNotEmpty()) {
				// Whichever deferred finishes first is picked; one that yields null is dropped and
				// the rest keep racing.
				val done = select { running.forEach { d -> d.onAwait { d } } }
				running.remove(done)
				done.await()?.let { win ->
					running.forEach { it.cancel() }
					return@coroutineScope win
				}
			}
			// Reached only when every source gave null; an empty list returns null at once.
			null
		} finally {
			// Also stops the remaining lookups when an exception or cancellation leaves the loop.
			running.forEach { it.cancel() }
		}
	}
}
