/*
 * Serializes a JSON object to text and sends it as one websocket text frame on the given session.
 */
package com.music.valdetec.desktop

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.serialization.json.JsonObject

internal suspend fun sendFrame(live: DefaultClientWebSocketSession, frame: JsonObject) {
    // Send failures are ignored
    runCatching { live.send(Frame.Text(frame.toString())) }
}
