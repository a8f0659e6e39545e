package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activate the current account on the IO dispatcher and then bump the
 * sessionRevision counter to signal clients should re-read the active
 * account.
 */
internal suspend fun activateAccountAndBump(
    sessionRevision: MutableState<Int>
) {
    withContext(Dispatchers.IO) {
        DesktopAccounts.activate()
    }
    // Runs only after activate() returns; if it throws, the counter is not bumped.
    sessionRevision.value++
}
