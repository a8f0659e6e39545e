/*
 * Redeems the entered code and writes a confirmation or the failure's message, which may be null,
 * into message.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

suspend fun redeemAccess(code: MutableState<String>, message: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { WiwyAccount.redeem(code.value) }
        .onSuccess { message.value = "Acceso actualizado" }
        .onFailure { message.value = it.message }
    // Runs after either outcome, so busy is cleared on success and on failure.
    busy.value = false
}
