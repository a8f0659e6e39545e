/*
 * Translates lyric batches two at a time: each wave of two requests runs concurrently and must
 * finish before the next starts, so five batches go out as waves of 2, 2 and 1.
 */
package com.music.valdetec.data.lyrics

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun translateAnswers(
    batches: List<LyricsTranslation.Batch>,
    target: String,
): List<LyricsTranslation.BatchAnswer> {
    // The answers keep the input order, and an empty list yields an empty result; if any request
    // throws, coroutineScope cancels its siblings and rethrows.
    return coroutineScope {
        // Requests run in waves of two concurrent batches.
        batches.chunked(2).flatMap { waveBatches ->
            waveBatches.map { batch ->
                async {
                    translateBatchAnswer(
                        batch = batch,
                        target = target,
                    )
                }
            }.awaitAll()
        }
    }
}
