/*
 * Adapts a per-song key function to index lookup over a fixed song list.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

private class SongKeyAt(
    private val key: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
