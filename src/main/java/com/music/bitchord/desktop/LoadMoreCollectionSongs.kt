/*
 * Turns the scope, opened-collection holder and loading-more flag into a no-argument callback that
 * forwards them to loadMoreCollectionSongs each time it runs.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreCollectionSongs(
    private val scope: CoroutineScope,
    private val openedCollection: MutableState<DesktopCollection?>,
    private val collectionLoadingMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loadMoreCollectionSongs(scope, openedCollection, collectionLoadingMore) }
}
