/*
 * Turns a track search row into a swipe handler; a non-Track row throws a cast exception when
 * invoked.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal class SongSwipeAction(
    private val onSongSwipe: (Song) -> Unit,
    private val row: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onSongSwipe((row as SearchResult.Track).song)
    }
}
