package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

/**
 * Fetches the shelves for the selected mood/genre category while they are still loading.
 * An empty result surfaces as an error instead of a blank screen.
 */
internal suspend fun loadMoodGenreShelves(
    selectedMoodGenre: MutableState<MoodGenre?>,
    moodGenreShelves: MutableState<UiState<List<HomeShelf>>>,
) {
    val genre = selectedMoodGenre.value ?: return
    // Only fetch while Loading. A Success or Error stays until the state is set back to Loading.
    if (moodGenreShelves.value !is UiState.Loading) return
    DesktopSearchClient.moodGenreShelves(genre.browseId, genre.params).fold(
        onSuccess = { shelves ->
            moodGenreShelves.value = if (shelves.isEmpty()) {
                // An empty list shows this message instead of a blank screen.
                UiState.Error("Nothing to explore here yet")
            } else {
                UiState.Success(shelves)
            }
        },
        onFailure = {
            moodGenreShelves.value = UiState.Error(it.message ?: "Could not load this category")
        },
    )
}
