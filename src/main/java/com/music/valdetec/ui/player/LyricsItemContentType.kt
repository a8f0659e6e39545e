package com.music.valdetec.ui.player

/**
 * Content-type provider for an indexed lazy list; no item has a
 * content type.
 */
internal class LyricsItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws for an out-of-range index, though its value is discarded.
        items[index]
        return null
    }
}
