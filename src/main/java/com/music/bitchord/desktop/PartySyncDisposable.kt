/*
 * Stops its party sync on disposal and empties the shared one-slot holder.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class PartySyncDisposable(
    private val partySync: DesktopPartySync,
    private val partySyncHolder: Array<DesktopPartySync?>,
) : DisposableEffectResult {
    override fun dispose() {
        partySync.stop()
        // The identity check leaves alone a newer instance stored there by a later effect.
        if (partySyncHolder[0] === partySync) partySyncHolder[0] = null
    }
}
