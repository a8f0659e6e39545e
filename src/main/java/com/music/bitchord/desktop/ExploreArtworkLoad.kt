package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.MoodGenreSection
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Backfills artwork for Moods and genres cards that the sections listing
 * left without a `thumbnailUrl`, running at most four artwork lookups at
 * a time.
 *
 * Returns early when every item already has artwork. Each result is
 * applied to the sections re-read from exploreState, so a list replaced
 * in the meantime is not overwritten with a stale copy.
 */
internal suspend fun exploreArtworkLoad(
    exploreState: MutableState<UiState<List<MoodGenreSection>>>,
) {
    val stateValue = exploreState.value
    if (stateValue !is UiState.Success) return
    if (stateValue.data == null) return
    if (stateValue.data.all { section -> section.items.all { item -> item.thumbnailUrl != null } }) return
    val limiter = Semaphore(4)
    // coroutineScope returns only after every launched lookup has finished.
    coroutineScope {
        stateValue.data
            .flatMap { it.items }
            .filter { it.thumbnailUrl == null }
            .forEach { item ->
                launch {
                    // Only the lookup holds a permit; a failed lookup or null artwork leaves that
                    // card unchanged.
                    val thumb = limiter.withPermit {
                        DesktopSearchClient
                            .moodGenreArtwork(item.browseId, item.params)
                            .getOrNull()
                    } ?: return@launch
                    // Re-read rather than reusing stateValue, so artwork written by other lookups
                    // is kept; a state no longer Success is left untouched.
                    val current = (exploreState.value as? UiState.Success)?.data ?: return@launch
                    // Cards match on browseId and params, so duplicate cards all receive the same
                    // artwork.
                    val updatedSections = current.map { section ->
                            section.copy(
                                items = section.items.map { existing ->
                                    if (
                                        existing.browseId == item.browseId &&
                                        existing.params == item.params
                                    ) {
                                        existing.copy(thumbnailUrl = thumb)
                                    } else {
                                        existing
                                    }
                                },
                            )
                        }
                    exploreState.value = UiState.Success(updatedSections)
                }
            }
    }
}
