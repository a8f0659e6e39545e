package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

/** Stores [completion] as the browser sign-in completion and clears the busy state. Runs on the main thread. */
private fun applySignInCookie(
    completion: CompletableDeferred<Unit>?,
    browserSignInCompletion: MutableState<CompletableDeferred<Unit>?>,
    signInBusy: MutableState<String?>,
) {
    // Writes Compose state, so callers must be on the main thread, as waitForSignInCookie ensures.
    browserSignInCompletion.value = completion
    signInBusy.value = null
}
