/*
 * Wraps the Discord token save as an object usable wherever a no-argument callback is expected.
 * The scope, busy flag, token, error and dismiss handler are captured when it is constructed.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.desktopDiscordTokenDialogSave
import kotlinx.coroutines.CoroutineScope

internal class DiscordTokenDialogSave(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val error: MutableState<String>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * Forwards the captured values unchanged; this class changes no state itself.
     */
    override fun invoke() {
        desktopDiscordTokenDialogSave(scope, busy, token, error, onDismiss)
    }
}
