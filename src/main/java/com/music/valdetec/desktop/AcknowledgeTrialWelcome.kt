/*
 * Acknowledges the trial welcome through the account object and reports any exception as a fixed
 * Spanish message in the shared error state.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.WiwyAccount

internal suspend fun acknowledgeTrialWelcome(
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        WiwyAccount.acknowledgeTrialWelcome()
    } catch (e: Exception) {
        error.value = "No se pudo continuar. Revisa tu conexión y reintenta."
    } finally {
        // Runs after success or failure, so the caller's busy flag is released either way.
        busy.value = false
    }
}
