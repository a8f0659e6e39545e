package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/**
 * Returns a new sorted list; sorting is stable, so songs whose keys compare equal keep their input
 * order.
 */
fun List<Song>.sortedForDesktopLibrary(sort: DesktopLibrarySort): List<Song> {
    val titleComparator = String.CASE_INSENSITIVE_ORDER
    return when (sort) {
        DesktopLibrarySort.TITLE_ASC -> sortedWith { a, b -> titleComparator.compare(a.title, b.title) }
        DesktopLibrarySort.TITLE_DESC -> sortedWith { a, b -> titleComparator.compare(b.title, a.title) }
        DesktopLibrarySort.DATE_ADDED -> {
            // A missing date maps to Long.MIN_VALUE, so undated songs sort after every dated one.
            val dateComparator = compareByDescending<Song> { it.localDateAddedSeconds ?: Long.MIN_VALUE }
            sortedWith { a, b ->
                val previousCompare = dateComparator.compare(a, b)
                // Equal dates fall back to case-insensitive ascending title.
                if (previousCompare != 0) previousCompare else titleComparator.compare(a.title, b.title)
            }
        }
        DesktopLibrarySort.DATE_MODIFIED -> {
            val dateComparator = compareByDescending<Song> { it.localDateModifiedSeconds ?: Long.MIN_VALUE }
            sortedWith { a, b ->
                val previousCompare = dateComparator.compare(a, b)
                if (previousCompare != 0) previousCompare else titleComparator.compare(a.title, b.title)
            }
        }
    }
}
