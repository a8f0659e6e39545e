/*
 * Exposes toSong as a reusable, stateless (ShelfItem) -> Song function object.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song

internal object ToSongFunction : (ShelfItem) -> Song {
    override operator fun invoke(item: ShelfItem) = toSong(item)
}
