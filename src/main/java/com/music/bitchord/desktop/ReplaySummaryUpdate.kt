/*
 * Computes listening stats for the currently selected replay period on the IO dispatcher and
 * publishes them to state.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun replaySummaryUpdate(
    replayPeriod: MutableState<DesktopReplayPeriod>,
    replaySummary: MutableState<DesktopReplaySummary?>,
) {
    val summary = withContext(Dispatchers.IO) {
        DesktopListeningStats.summary(replayPeriod.value)
    }
    replaySummary.value = summary
}
