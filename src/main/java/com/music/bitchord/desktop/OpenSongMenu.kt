/*
 * Adapts opening a song's menu into a (Song) -> Unit callback.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

internal class OpenSongMenu(
    private val pageMenu: MutableState<((Song) -> Unit)?>,
) : (Song) -> Unit {
    /**
     * Hands the shared pageMenu state and the chosen song to valdeTecDesktopAppOpenMenu.
     */
    override fun invoke(song: Song) = valdeTecDesktopAppOpenMenu(pageMenu, song)
}
