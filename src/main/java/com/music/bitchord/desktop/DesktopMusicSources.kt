package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Finds the stream to play a song from: its kept audio (DesktopMediaCache), a stream resolved lately, then the sources
 * ranked above YouTube (raced), then YouTube.
 */
object DesktopMusicSources {
    // Stream URLs expire; one is reused for this long after it was resolved.
    private const val CACHE_MS = 30 * 60_000L

    private class Cached(val stream: DesktopStream, val atMs: Long)

    private val cache = ConcurrentHashMap<String, Cached>()
    private val races = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun cached(song: Song, quality: String, excludedSourceId: String?): DesktopStream? =
        cache["${song.videoId}|$quality"]?.takeIf { System.currentTimeMillis() - it.atMs < CACHE_MS && it.stream.sourceId != excludedSourceId }?.stream
            ?.also { DesktopMediaCache.store(song, quality, it) }

    private fun remember(song: Song, quality: String, stream: DesktopStream) = stream.also {
        cache["${song.videoId}|$quality"] = Cached(it, System.currentTimeMillis())
        DesktopMediaCache.store(song, quality, it)
    }

    // The sources ranked above YouTube, YouTube itself, and those below it, without the excluded one.
    private fun ranked(excludedSourceId: String?): Triple<List<DesktopSourceRegistry.SourceAdapter>, DesktopSourceRegistry.SourceAdapter?, List<DesktopSourceRegistry.SourceAdapter>> {
        val usable = DesktopSourceRegistry.adapters.filter { it.id != excludedSourceId }
        val youtube = DesktopSourceRegistry.youtube.takeIf { it in usable }
        val higher = usable.takeWhile { it !== DesktopSourceRegistry.youtube }
        return Triple(higher, youtube, usable.drop(higher.size + 1))
    }

    /** The best stream there is, waiting for the better sources to answer. */
    suspend fun resolve(song: Song, quality: String): Result<DesktopStream> {
        DesktopMediaCache.cached(song, quality)?.let { return Result.success(it) }
        resolveQuickCheck(cached(song, quality, null))?.let { return Result.success(it) }
        val (higher, youtube, lower) = ranked(null)
        val stream = resolveLookup(higher, song, quality) ?: youtube?.let { resolveFallback(it, song, quality) } ?: resolveLookup(lower, song, quality)
        return stream?.let { Result.success(remember(song, quality, it)) }
            ?: Result.failure(IllegalStateException("No source has '${song.title}'"))
    }

    /**
     * A stream to start playing at once (YouTube's, when it has one) and, while the better
     * sources are still racing, the substitute they may find.
     */
    suspend fun resolveLive(song: Song, quality: String, excludedSourceId: String? = null): Result<DesktopLiveResolution> {
        // A retry after a failed open skips the kept audio too.
        if (excludedSourceId == null) DesktopMediaCache.cached(song, quality)?.let { return Result.success(DesktopLiveResolution(it)) }
        resolveQuickCheck(cached(song, quality, excludedSourceId))?.let { return Result.success(DesktopLiveResolution(it)) }
        val (higher, youtube, lower) = ranked(excludedSourceId)
        val better = races.async { betterThanTimeout(higher, song, quality) }
        val quick = youtube?.let { resolveFallback(it, song, quality) }
        val stream = quick ?: resolveQuickLookup(quick, better) ?: resolveLookup(lower, song, quality)
            ?: return Result.failure(IllegalStateException("No source has '${song.title}'"))
        remember(song, quality, stream)
        // Only a YouTube stream can still be beaten; with no better source, nothing is pending.
        val pending = better.takeIf { quick != null && higher.isNotEmpty() }
        if (pending == null) better.cancel()
        // A better stream found later is kept in the quick one's place.
        else races.launch { pending.await()?.let { remember(song, quality, it) } }
        return Result.success(DesktopLiveResolution(stream, pending))
    }

    fun sourceNameFor(stream: DesktopStream): String =
        DesktopSourceRegistry.adapterFor(stream.sourceId)?.name ?: "Local file"
}
