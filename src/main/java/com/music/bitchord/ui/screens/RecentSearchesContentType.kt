package com.music.bitchord.ui.screens

/** Content type for recent search list items: always none. */
object RecentSearchesContentType : (Any?) -> Nothing? {
  /**
   * Ignores its argument, so every item gets the same null.
   */
  override fun invoke(it: Any?): Nothing? = null
}
