/*
 * Signs one account out by showing a busy message, removing the account and rereading the stored
 * list on the IO dispatcher, then copying the stored active ids into state and bumping the session
 * revision.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes [account] on the IO dispatcher, then reloads the account list and active ids and bumps the session revision. */
internal suspend fun signOutAccount(
    signInBusy: MutableState<String?>,
    account: DesktopGoogleAccount,
    accounts: MutableState<List<DesktopGoogleAccount>>,
    activeAccountId: MutableState<String?>,
    activeProfileId: MutableState<String?>,
    sessionRevision: MutableState<Int>,
) {
    signInBusy.value = "Cerrando sesión…"
    try {
        val list =
            withContext(Dispatchers.IO) {
                DesktopAccounts.remove(account.accountId)
                DesktopAccounts.accounts()
            }
        accounts.value = list
        activeAccountId.value = DesktopAccounts.activeAccountId()
        activeProfileId.value = DesktopAccounts.activeProfileId()
        // Incrementing the counter gives observers a new value even when the account list and ids
        // look unchanged.
        sessionRevision.value++
    } finally {
        // Runs even if removal throws, so the busy message never stays stuck.
        signInBusy.value = null
    }
}
