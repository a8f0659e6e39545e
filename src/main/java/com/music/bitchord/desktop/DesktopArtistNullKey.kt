/*
 * Works as a key function that ignores its item and always returns null.
 */
package com.music.bitchord.desktop

internal object DesktopArtistNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
