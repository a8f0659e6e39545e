package com.music.bitchord.ui.screens

/** Click handler that does nothing. */
internal object TypeaheadNoop : Function0<Unit> {
  /**
   * Empty body: invoking this calls no callback and changes nothing.
   */
  override fun invoke() {
  }
}
