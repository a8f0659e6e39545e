/*
 * Romanizes a single batch by passing it and the target straight to
 * LyricsTranslation.requestRomanizationBatch.
 */
package com.music.valdetec.data.lyrics

internal suspend fun romanizeBatchAnswer(
    batch: LyricsTranslation.Batch,
    target: String,
): LyricsTranslation.BatchAnswer {
    return LyricsTranslation.requestRomanizationBatch(
        batch = batch,
        target = target,
    )
}
