package com.music.bitchord.ui.screens

// Rows carry no content type.
internal class ContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This still reads items, so an out-of-range index throws before null is returned.
        items[index]
        return null
    }
}
