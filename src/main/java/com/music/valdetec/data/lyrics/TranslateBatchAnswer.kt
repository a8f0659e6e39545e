/*
 * Translates a single batch by passing it and the target straight to
 * LyricsTranslation.requestBatch.
 */
package com.music.valdetec.data.lyrics

internal suspend fun translateBatchAnswer(
    batch: LyricsTranslation.Batch,
    target: String,
): LyricsTranslation.BatchAnswer {
    return LyricsTranslation.requestBatch(
        batch = batch,
        target = target,
    )
}
