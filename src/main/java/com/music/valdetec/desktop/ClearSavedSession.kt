package com.music.valdetec.desktop

import com.music.bitchord.desktop.WiwyAccount

/** Remove any saved session and the remembered last user. */
fun clearSavedSession(id: String?) {
    // A null id skips the stored entry, but last_user is still removed.
    id?.let { WiwyLocalCredentials.remove("wiwy-session:$it") }
    WiwyAccount.prefs.remove("last_user")
}
