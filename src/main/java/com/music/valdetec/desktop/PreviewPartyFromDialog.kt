/*
 * Looks up a party by the entered code, then stores the preview on success or the failure message
 * on error, and clears busy.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.valdetec.data.listentogether.PartyPreview

suspend fun previewPartyFromDialog(
        code: MutableState<String>,
    preview: MutableState<PartyPreview?>,
    localError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = DesktopListenTogether.previewParty(code.value)
    result.onSuccess { preview.value = it }
    result.exceptionOrNull()?.let { localError.value = it.message }
    busy.value = false
}
