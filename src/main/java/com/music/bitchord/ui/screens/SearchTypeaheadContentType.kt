package com.music.bitchord.ui.screens

/** Content type for typeahead dropdown items: always none. */
object SearchTypeaheadContentType : (Any?) -> Nothing? {
  /**
   * Ignores its argument, so every item gets the same null.
   */
  override fun invoke(it: Any?): Nothing? = null
}
