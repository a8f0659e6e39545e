/*
 * Runs one connected websocket session: it publishes the session, marks the connection live,
 * starts the outgoing and incoming pollers, then passes each text frame to the frame handler.
 */
package com.music.valdetec.desktop

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun DefaultClientWebSocketSession.runSocketLoopSession(backoffMs: Ref.LongRef) {
    DesktopListenTogether.session = this
    // Connected: reset the reconnect backoff
    backoffMs.element = 1000L
    DesktopListenTogether._state.update {
        it.copy(connection = DesktopListenTogether.Connection.LIVE)
    }
    launch { pollOutgoing(this@runSocketLoopSession) }
    launch { pollIncoming(this@runSocketLoopSession) }
    // Suspends until the incoming channel closes, and frames that are not text are skipped.
    for (frame in incoming) {
        if (frame is Frame.Text) DesktopListenTogether.onFrame(frame.readText())
    }
}
