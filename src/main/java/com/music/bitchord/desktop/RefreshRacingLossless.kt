package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.model.Song

/**
 * Marks the selected song as racing for a lossless source while playback reports
 * [DesktopPlaybackState.searchingBetter]; otherwise the racing set is empty.
 */
internal suspend fun refreshRacingLossless(
    selectedSong: MutableState<Song?>,
    playback: State<DesktopPlaybackState>,
) {
    val nowPlayingVideoId = selectedSong.value?.videoId
    // Null when no song is selected or no search is running, so the set holds at most one id.
    val racing = nowPlayingVideoId?.takeIf { playback.value.searchingBetter }
    NerdStats.racingLossless.value =
        if (racing != null) setOf(racing) else emptySet()
}
