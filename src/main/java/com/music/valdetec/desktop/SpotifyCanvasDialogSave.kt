/*
 * Adapts the Spotify canvas save into a plain no-argument callback.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState

internal class SpotifyCanvasDialogSave(
    private val onSaved: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val token: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards the three captured values; the saved-value callback is passed on, not called here.
     */
    override fun invoke() {
        desktopSpotifyCanvasDialogSave(onSaved, onDismiss, token)
    }
}
