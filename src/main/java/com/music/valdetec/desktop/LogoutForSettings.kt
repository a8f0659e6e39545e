/*
 * Logs the account out for the settings screen, leaving any exception to the caller.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.WiwyAccount

internal suspend fun logoutForSettings() {
    WiwyAccount.logout()
}
