/*
 * Leaves the current party, then clears the busy flag.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState

suspend fun leavePartyFromDialog(busy: MutableState<Boolean>) {
    DesktopListenTogether.leaveParty()
    busy.value = false
}
