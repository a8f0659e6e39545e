/*
 * Passes the entered email, password and create flag to login and shows its returned string, or
 * the failure's message, through shared state.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.WiwyAccount

internal suspend fun submitWiwyLogin(
    email: MutableState<String>,
    password: MutableState<String>,
    create: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A message-less failure leaves message null.
    runCatching { WiwyAccount.login(email.value, password.value, create.value) }
        .onSuccess { message.value = it }
        .onFailure { message.value = it.message }
    // Runs after success or failure, since runCatching absorbs anything login throws.
    busy.value = false
}
