package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Refresh the YouTube library for the signed-in account.
 *
 * Without a signed-in account the library tab shows an empty page.
 * Otherwise the tab shows a spinner while the request runs, and a
 * failure replaces it with the error message.
 *
 * The visible page's liked songs seed the like set at once; the
 * rest behind the liked continuation is fetched on a side job.
 */
internal suspend fun syncLibrary(
    youtubeSignedIn: MutableState<Boolean>,
    libraryState: MutableState<UiState<LibraryPage>>,
    likedIds: MutableState<Set<String>>,
    persistence: DesktopPersistence,
    activeAccountId: MutableState<String?>,
    scope: CoroutineScope,
    likedSyncJob: MutableState<Job?>
) {
    // Publish the sign-in flag before anything else so the tab reflects it even on the empty-page
    // path.
    youtubeSignedIn.value = DesktopYouTubeAuth.isSignedIn()
    if (!DesktopYouTubeAuth.isSignedIn()) {
        libraryState.value = UiState.Success(
            LibraryPage(emptyList(), emptyList(), emptyList())
        )
        // Local likes are left untouched when signed out.
        return
    }
    // Stays Loading until the fold below replaces it with Success or Error.
    libraryState.value = UiState.Loading
    DesktopSearchClient.library().fold(
        onSuccess = { page ->
            libraryState.value = UiState.Success(page.copy(likedContinuation = null))
            DesktopTrackLog.log(
                "library: ${page.likedSongs.size} liked, " +
                    "${page.librarySongs.size} added, shelves " +
                    page.shelves.joinToString { "${it.title}=${it.items.size}" }
            )
            // Mirror liked songs into the standalone like system.
            // Additive only: a local like is never removed here.
            val fromAccount = page.likedSongs.mapTo(HashSet()) { it.videoId }
            if (!likedIds.value.containsAll(fromAccount)) {
                // A set union, so existing local likes survive and duplicates collapse.
                likedIds.value = likedIds.value + fromAccount
                withContext(Dispatchers.IO) { persistence.saveLikedIds(likedIds.value) }
            }
            // The library response carries only part of the account's
            // liked songs. Walk the continuation behind it so every
            // like lands in the set, as long as the account it was
            // started for is still the active one.
            val syncingFor = activeAccountId.value
            page.likedContinuation?.let { continuation ->
                // Cancel any earlier sync before starting a new one.
                likedSyncJob.value?.cancel()
                // Kept in state so the next sync can cancel this walk.
                likedSyncJob.value = scope.launch {
                    // Ids are gathered across all pages first, so a cancelled walk leaves likedIds
                    // unchanged.
                    val extra = HashSet<String>()
                    DesktopSearchClient.syncLikedIds(continuation) { extra.addAll(it) }
                    // Drop the result if the account changed meanwhile.
                    if (syncingFor != DesktopAccounts.activeAccountId()) return@launch
                    // Nothing new means no write and no disk save.
                    if (likedIds.value.containsAll(extra)) return@launch
                    likedIds.value = likedIds.value + extra
                    withContext(Dispatchers.IO) { persistence.saveLikedIds(likedIds.value) }
                    DesktopTrackLog.log(
                        "library: liked sync added ${extra.size} ids past the first pages"
                    )
                }
            }
        },
        onFailure = { error ->
            libraryState.value = UiState.Error(error.message ?: "Could not load your library")
        }
    )
    // Read again after the request so the flag shows the state once it has finished.
    youtubeSignedIn.value = DesktopYouTubeAuth.isSignedIn()
}
