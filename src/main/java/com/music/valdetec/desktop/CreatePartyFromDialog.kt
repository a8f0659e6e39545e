/*
 * Creates a party from the dialog's nickname, member limit and autoplay flag, and records any
 * failure message in the error state.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState

suspend fun createPartyFromDialog(
        autoplayEnabled: Boolean,
        nickname: MutableState<String>,
        maxMembers: MutableState<Int>,
    localError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result =
        DesktopListenTogether.createParty(
            nickname = nickname.value,
            maxMembers = maxMembers.value,
            autoplayEnabled = autoplayEnabled,
        )
    result.exceptionOrNull()?.let { localError.value = it.message }
    // Busy is reset whether the call succeeded or failed.
    busy.value = false
}
