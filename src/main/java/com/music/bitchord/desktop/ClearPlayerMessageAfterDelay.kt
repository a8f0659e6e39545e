/*
 * Waits 2.5 seconds when a message is present, then clears the shared player message.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun clearPlayerMessageAfterDelay(
    message: State<String?>,
) {
    if (message.value != null) {
        delay(2500L)
        DesktopPlayerHost.messages.value = null
    }
}
