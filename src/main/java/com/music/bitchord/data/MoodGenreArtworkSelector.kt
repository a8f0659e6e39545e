package com.music.bitchord.data

import com.music.bitchord.data.model.ShelfItem

/** Selects a shelf item's thumbnail url. */
val moodGenreArtworkSelector: (ShelfItem) -> String? = ShelfItem::thumbnailUrl
