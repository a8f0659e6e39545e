package com.music.valdetec.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Cancels the pending lyrics-translation and romanization jobs when the
 * effect leaves the composition.
 */
internal fun lyricsTranslationDisposer(
    translationJob: MutableState<Job?>,
    romanizationJob: MutableState<Job?>,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Cancels whatever job each state holds at dispose time; a null state is skipped.
        translationJob.value?.cancel()
        romanizationJob.value?.cancel()
    }
}
