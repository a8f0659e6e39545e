/*
 * Stores a session as UTF-8 JSON keyed by user id.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.WiwyAccount

/** Persist the session and remember the last user. */
fun saveSession(s: WiwySession) {
    val ok = WiwyLocalCredentials.write(
        "wiwy-session:${s.userId}",
        WiwyAccount.json.encodeToString(WiwySession.serializer(), s).toByteArray(Charsets.UTF_8),
    )
    // Throws IllegalStateException on a failed write, so last_user is set only after a successful
    // save.
    check(ok) { "No se pudo guardar la sesión localmente" }
    WiwyAccount.prefs.put("last_user", s.userId)
}
