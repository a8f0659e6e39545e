package com.music.bitchord.desktop

import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.Song

/**
 * The album or playlist page that is open; [loading] until its songs arrive, [continuation] pages the rest. [owned]: a
 * playlist of the signed-in account, which it may edit.
 */
data class DesktopCollection(
    val browseId: String,
    val title: String,
    val subtitle: String?,
    val thumbnailUrl: String?,
    val type: BrowseType,
    val songs: List<Song> = emptyList(),
    val continuation: String? = null,
    val loading: Boolean = true,
    val owned: Boolean = false,
)
