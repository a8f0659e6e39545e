package com.music.bitchord.ui.player

import kotlinx.coroutines.flow.FlowCollector

// FlowCollector that forwards each emitted boolean to [action].
internal class InlineQueueBooleanCollector(private val action: (Boolean) -> Unit) : FlowCollector<Boolean> {
  /**
   * Calls [action] synchronously, so the upstream waits until it returns.
   */
  override suspend fun emit(value: Boolean) {
    action(value)
  }
}
