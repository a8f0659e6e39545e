/*
 * Bundles a coroutine scope and the opened-collection state into a (Song) -> Unit callback that
 * forwards each song to removeFromOpenPlaylist.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.CoroutineScope

/** Function reference to the app's remove-from-open-playlist handler. */
internal class RemoveFromOpenPlaylistAction(
    private val scope: CoroutineScope,
    private val openedCollection: MutableState<DesktopCollection?>,
) : (Song) -> Unit {
    /**
     * Passes the state holder itself, not its current value.
     */
    override fun invoke(song: Song) = removeFromOpenPlaylist(scope, openedCollection, song)
}
