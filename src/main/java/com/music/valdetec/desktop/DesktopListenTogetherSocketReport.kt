package com.music.valdetec.desktop

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

/** Ejecuta el bucle de reportes sobre la sesión del socket. */
internal suspend fun DesktopListenTogether.reportSession(session: DefaultClientWebSocketSession) {
    // The session is passed to reportLoop unchanged; this adds no behaviour.
    reportLoop(session)
}
