/*
 * Passes a Track result's song to onSongClick; any other result type makes the cast throw.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song

internal class TypeaheadTrackClick(val onSongClick: (Song) -> Unit, val result: SearchResult) : Function0<Unit> {
  override fun invoke() {
    onSongClick((result as SearchResult.Track).song)
  }
}
