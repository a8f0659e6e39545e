/*
 * Joins the party whose preview was loaded, using the current nickname, and records any failure
 * message.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.valdetec.data.listentogether.PartyPreview

suspend fun joinPartyFromDialog(
    preview: MutableState<PartyPreview?>,
    nickname: MutableState<String>,
    localError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Requires a loaded preview; if it is null, this throws before busy is reset.
    val code = preview.value!!.code
    val result =
        DesktopListenTogether.joinParty(code = code, nickname = nickname.value)
    result.exceptionOrNull()?.let { localError.value = it.message }
    busy.value = false
}
