package com.music.bitchord.data

import com.music.bitchord.data.model.HomeShelf

/**
 * A shelf with its full contents. When the shelf links to more items, those
 * are loaded and replace the shelf's items; otherwise, or if loading fails or
 * yields nothing, the shelf is returned unchanged.
 */
suspend fun YtMusicRepository.fullShelf(shelf: HomeShelf): HomeShelf {
    val id = shelf.moreBrowseId ?: return shelf
    // An empty result is discarded too, so a bad load never blanks a shelf that already had items.
    return runCatching { YtMusicRepository.itemsPaged(id, shelf.moreParams) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.let { shelf.copy(items = it) }
        ?: shelf
}
