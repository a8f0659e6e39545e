/*
 * Refreshes account access, reports a confirmation or the error text, then clears busy in either
 * case.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

suspend fun verifyAccess(message: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { WiwyAccount.refresh() }
        .onSuccess { message.value = "Acceso verificado" }
        .onFailure { message.value = it.message }
    busy.value = false
}
