package com.music.valdetec.desktop

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

/** Ejecuta el bucle de ping sobre la sesión del socket. */
internal suspend fun DesktopListenTogether.pingSession(session: DefaultClientWebSocketSession) {
    // The session is passed to pingLoop unchanged; this adds no behaviour.
    pingLoop(session)
}
