/*
 * Logs the account out while preferences load, letting any exception reach the caller.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.WiwyAccount

internal suspend fun logoutForPreferencesLoading() {
    WiwyAccount.logout()
}
