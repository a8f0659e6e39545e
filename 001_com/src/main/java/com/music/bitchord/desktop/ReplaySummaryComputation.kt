package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

/**
 * Runs on the caller's dispatcher and reads the period once, at call time.
 */
internal suspend fun replaySummaryComputation(
    replayPeriodDelegate: MutableState<DesktopReplayPeriod>,
) = DesktopListeningStats.summary(replayPeriodDelegate.value)
