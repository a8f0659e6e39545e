/*
 * Requests password recovery for the entered email, posting a fixed success notice or the
 * failure's message to shared state.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.WiwyAccount

internal suspend fun requestWiwyPasswordRecovery(
    email: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { WiwyAccount.recover(email.value) }
        .onSuccess { message.value = "Revisa tu correo para recuperar la contraseña." }
        .onFailure { message.value = it.message }
    // Reached after either outcome.
    busy.value = false
}
