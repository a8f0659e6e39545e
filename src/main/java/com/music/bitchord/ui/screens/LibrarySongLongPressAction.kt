/*
 * Wraps one fixed song into a no-argument long-press handler that hands that song to the callback.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class LibrarySongLongPressAction(
    private val onSongLongPress: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        onSongLongPress(song)
    }
}
