/*
 * Forms a (MoodGenre) -> Unit callback that hands the chosen genre, along with the selection and
 * shelves holders, to openMoodGenre.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre
import com.music.bitchord.data.model.UiState

internal class OpenMoodGenre(
    private val selectedMoodGenre: MutableState<MoodGenre?>,
    private val moodGenreShelves: MutableState<UiState<List<HomeShelf>>>
) : (MoodGenre) -> Unit {
    /**
     * Each call forwards afresh, and nothing is cached here.
     */
    override fun invoke(genre: MoodGenre) {
        openMoodGenre(selectedMoodGenre, moodGenreShelves, genre) }
}
