package com.music.valdetec.ui.player

/**
 * Key provider for an indexed lazy list: applies [key] to each index
 * and the item at that index.
 */
internal class LyricsItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items, like any list read.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
