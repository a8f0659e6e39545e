package com.music.bitchord.desktop

/**
 * Key function that yields null for every item, whatever its type.
 */
private object NullItemKey : (Any) -> Any? {
    override operator fun invoke(it: Any) = null
}
