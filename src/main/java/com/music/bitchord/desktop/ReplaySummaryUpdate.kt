package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun replaySummaryUpdate(
    replayPeriodDelegate: MutableState<DesktopReplayPeriod>,
    replaySummaryDelegate: MutableState<DesktopReplaySummary?>,
) {
    // The summary is computed on the IO dispatcher, and the state is written only after it
    // returns.
    val summary = withContext(Dispatchers.IO) {
        DesktopListeningStats.summary(replayPeriodDelegate.value)
    }
    replaySummaryDelegate.value = summary
}
