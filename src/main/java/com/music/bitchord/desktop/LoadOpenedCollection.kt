/*
 * Fetches a collection still marked as loading and stores either the loaded result or an error
 * message in the shared state.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.BrowseItem

internal suspend fun loadOpenedCollection(
    openedCollection: MutableState<DesktopCollection?>,
    collectionError: MutableState<String?>,
) {
    // Returns early unless an open collection is flagged as loading, and the old error is cleared
    // only when a fetch really starts.
    val target = openedCollection.value?.takeIf { it.loading } ?: return
    collectionError.value = null
    DesktopSearchClient.browse(target.browseId, BrowseItem(target.browseId, target.title, target.subtitle, target.thumbnailUrl, target.type))
        .onSuccess { loaded ->
            // Only apply the result if the same collection is still open
            val current = openedCollection.value
            if (current?.browseId == target.browseId) openedCollection.value = loaded
        }
        .onFailure { error -> collectionError.value = error.message ?: "Could not open ${target.title.ifBlank { "this page" }}" }
}
