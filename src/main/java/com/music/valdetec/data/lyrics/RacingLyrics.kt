/*
 * Runs the fetch for one lyrics source and turns any document it finds into a repository result.
 * The optional callbacks report when the fetch starts and how it ends: with a result, with none,
 * or by being cancelled. Ordinary failures give null.
 */
package com.music.valdetec.data.lyrics

import java.util.concurrent.CancellationException

// Fetches lyrics from one source, reporting start, result and cancellation through the optional callbacks.
internal suspend fun racingLyrics(
    source: LyricsSource,
    videoId: String,
    searchTitle: String,
    searchArtist: String,
    durationMs: Long,
    album: String,
    recording: String,
    hit: BiniLyrics.Hit?,
    docs: LyricsRepository.SharedDocuments,
    onSourceStarted: ((LyricsSource) -> Unit)?,
    onSourceResult: ((LyricsSource, LyricsRepository.Result?) -> Unit)?,
    onSourceCancelled: ((LyricsSource) -> Unit)?,
): LyricsRepository.Result? {
    onSourceStarted?.invoke(source)
    return try {
        val found = LyricsRepository.fetch(source, videoId, searchTitle, searchArtist, durationMs, album, recording, hit, docs::get)
            ?.let { LyricsRepository.result(source, it) }
        onSourceResult?.invoke(source, found)
        found
    } catch (e: CancellationException) {
        onSourceCancelled?.invoke(source)
        throw e
    } catch (e: Exception) {
        // Any other failure counts as this source having no lyrics.
        onSourceResult?.invoke(source, null)
        null
    }
}
