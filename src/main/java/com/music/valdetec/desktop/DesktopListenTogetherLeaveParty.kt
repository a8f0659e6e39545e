/*
 * Tears down a listen-together party by snapshotting its code, token and server, wiping the
 * in-memory and persisted party state, then telling that server the user left.
 */
package com.music.valdetec.desktop

import io.ktor.client.request.header
import io.ktor.client.request.post

// Clears the local party state first; the leave request to the server is best effort.
internal suspend fun leavePartyBody() {
    with(DesktopListenTogether) {
        // These values are captured before the reset below, which nulls the token and replaces the
        // state.
        val code = _state.value.code
        val tok = token
        val serverBase = activePartyServerBase ?: effectiveIdleServerBase
        socketJob?.cancel(); socketJob = null
        session = null
        clock.reset()
        token = null
        activePartyServerBase = null
        persistence.saveString("listen_together_code", "")
        persistence.saveString("listen_together_token", "")
        persistence.saveString("listen_together_active_server", "")
        _activity.value = emptyList()
        _state.value = DesktopListenTogether.State()
        // The request is skipped when there was no party or no server to reach, and runCatching
        // swallows any failure so leaving locally does not depend on the network.
        if (code != null && tok != null && serverBase.isNotBlank()) {
            runCatching {
                http.post("$serverBase/api/parties/$code/leave") {
                    header("Authorization", "Bearer $tok")
                }
            }
        }
    }
}
