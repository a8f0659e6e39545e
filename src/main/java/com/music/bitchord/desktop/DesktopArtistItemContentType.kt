/*
 * Turns a contentType function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package com.music.bitchord.desktop

internal class DesktopArtistItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
