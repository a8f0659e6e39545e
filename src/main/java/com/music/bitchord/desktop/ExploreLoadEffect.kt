package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.UiState
import com.music.valdetec.desktop.DesktopDestination

/**
 * Loads Explore moods while the Explore destination is shown and the
 * state is still Loading or a reload has been requested.
 */
internal suspend fun exploreLoadEffect(
    destination: MutableState<DesktopDestination>,
    exploreState: MutableState<UiState<List<MoodGenreSection>>>,
    exploreReloads: MutableState<Int>,
    youtubeSourceEnabled: Boolean,
) {
    // Returns without loading on any other destination, even when a reload is pending.
    if (destination.value != DesktopDestination.EXPLORE) return
    val stateValue = exploreState.value
    // A finished or failed state loads again only while exploreReloads is positive; this function
    // never resets that counter.
    if (stateValue !is UiState.Loading && exploreReloads.value <= 0) return
    valdeTecDesktopAppLoadExplore(youtubeSourceEnabled, exploreState)
}
