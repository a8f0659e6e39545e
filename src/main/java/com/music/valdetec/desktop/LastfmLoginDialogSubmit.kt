/*
 * Turns the Last.fm login submit into a no-argument callback object that holds everything the
 * submit call needs.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.desktop.desktopLastfmLoginDialogSubmit
import kotlinx.coroutines.CoroutineScope

/**
 * The states are held by reference, so writes made through them are seen by anything else holding
 * the same states.
 */
internal class LastfmLoginDialogSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * Forwards all six captured values in constructor order.
     */
    override fun invoke() {
        desktopLastfmLoginDialogSubmit(scope, busy, username, password, error, onDismiss)
    }
}
