package com.music.valdetec.data.lyrics

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Runs the lyric sources concurrently.
 *
 * Unless an ISRC is already known, the song is identified first (one call),
 * then every enabled source is searched at once. Results are taken in the
 * user's order: the first word-synchronized one wins; unless syllable sync is
 * prioritized, the first line-synchronized one wins too; otherwise the first
 * source that has anything at all is used.
 *
 * Genius starts only when it is awaited, and is skipped once another source
 * has produced lyrics.
 */
suspend fun CoroutineScope.lyricsSearch(
    order: List<LyricsSource>,
    title: String,
    artist: String,
    isrc: String?,
    videoId: String,
    durationMs: Long,
    album: String?,
    prioritizeSyllableSync: Boolean,
    sources: Set<LyricsSource>,
    onSourceStarted: (LyricsSource) -> Unit,
    onSourceResult: (LyricsSource, LyricsRepository.Result?) -> Unit,
    onSourceCancelled: (LyricsSource) -> Unit,
): LyricsRepository.Result? {
    // User order first, then any offered source it lacks; distinct() keeps the first occurrence.
    // Disabled and hidden sources are dropped, so they are never searched.
    val ordered = (order + LyricsSource.offered).distinct().filter { it in sources && !it.hidden }
    val searchTitle = title.forLyricsSearch()
    val searchArtist = artist.artistForLyricsSearch()
    // A blank ISRC counts as unknown, and the one stored for this video is used instead.
    val known = isrc?.takeIf { it.isNotBlank() }
        ?: LyricsRepository.isrcs[videoId]
    // Identification runs only without an ISRC, and its hit is handed to every source.
    val hit = if (known == null) {
        LyricsRepository.identify(videoId, searchTitle, searchArtist, durationMs, album, ordered)
    } else {
        null
    }
    val resolvedIsrc = known ?: hit?.isrc?.takeIf { it.isNotBlank() }
    // Tied to this scope and cancelled in the finally block below, after the searches.
    val shared = LyricsRepository.SharedDocuments(this)
    val jobs = ordered.map { source ->
        source to async(
            Dispatchers.IO,
            start = if (source == LyricsSource.GENIUS) CoroutineStart.LAZY else CoroutineStart.DEFAULT,
        ) {
            // Runs on the IO dispatcher; for Genius this happens only once the loop awaits it.
            onSourceStarted(source)
            // A source whose search is cancelled reports it before the cancellation goes on.
            try {
                val result = LyricsRepository.searchOne(
                    source, videoId, searchTitle, searchArtist, durationMs, album, resolvedIsrc, hit, shared,
                )
                onSourceResult(source, result)
                result
            } catch (e: CancellationException) {
                onSourceCancelled(source)
                throw e
            }
        }
    }
    try {
        // The first word-synchronized result wins. Once any result has been
        // kept, Genius is not awaited at all.
        var plain: LyricsRepository.Result? = null
        for ((source, job) in jobs) {
            if (plain != null && source == LyricsSource.GENIUS) continue
            // A source that fails or returns null is skipped, and the next one in order is
            // checked; a cancelled caller ends the search with its cancellation.
            val result = runCatching { job.await() }.onFailure { if (it is CancellationException) ensureActive() }.getOrNull() ?: continue
            if (result.lines.any(LyricLine::isWordSynced)) return result
            // With syllable sync prioritized, a later source in the user's
            // order may still provide it. Without that priority, the first
            // line-synchronized result is enough.
            if (!prioritizeSyllableSync && result.lines.any { it.timeMs > 0 }) return result
            if (plain == null) plain = result
        }
        return plain
    } finally {
        // Losing searches are stopped once a result is returned or an error escapes. A lazy Genius
        // job that never started is cancelled without running its body, so it reports neither
        // start nor cancellation.
        jobs.forEach { (_, job) -> job.cancel() }
        shared.cancel()
    }
}
