/*
 * Packages the ListenBrainz token save as a callback that takes no arguments.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.desktopListenBrainzTokenDialogSave

internal class ListenBrainzTokenDialogSave(
    private val onDismiss: () -> Unit,
    private val token: MutableState<String>,
) : () -> Unit {
    /**
     * The dismiss handler is passed before the token, matching constructor order.
     */
    override fun invoke() {
        desktopListenBrainzTokenDialogSave(onDismiss, token)
    }
}
