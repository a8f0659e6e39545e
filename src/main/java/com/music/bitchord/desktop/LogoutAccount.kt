/*
 * Delegates logout to WiwyAccount as a suspending call.
 */
package com.music.bitchord.desktop

suspend fun logoutAccount() {
    WiwyAccount.logout()
}
