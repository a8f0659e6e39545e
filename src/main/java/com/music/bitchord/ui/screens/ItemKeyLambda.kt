/*
 * Builds each row's key from its index and the item at that index.
 */
package com.music.bitchord.ui.screens

internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
