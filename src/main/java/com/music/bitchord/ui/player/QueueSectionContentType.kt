package com.music.bitchord.ui.player

// Content type for the lazy queue items: none, so every item shares one type.
internal object QueueSectionContentType : (Any?) -> Any? {
  /**
   * With one shared type, any row's composition can be reused for any other row.
   */
  override fun invoke(it: Any?): Any? {
    return null
  }
}
