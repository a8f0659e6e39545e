/*
 * Wraps a swipe callback and its song as a no-argument action.
 */
package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.Song

internal class LibrarySearchSwipeAction(val onSongSwipe: (Song) -> Unit, val song: Song) : Function0<Unit> {
  override fun invoke() {
    onSongSwipe(song)
  }
}
