/*
 * Adapts a per-song span function to index-based lookup over a captured song list.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.music.bitchord.data.model.Song

private class SongSpanAt(
    private val span: (LazyGridItemSpanScope, Song) -> GridItemSpan,
    private val items: List<Song>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws from List.get before span is called.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
