package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** If [completion] is present, applies the sign-in state on the main thread. */
internal suspend fun waitForSignInCookie(
    completion: CompletableDeferred<Unit>?,
    browserSignInCompletion: MutableState<CompletableDeferred<Unit>?>,
    signInBusy: MutableState<String?>,
) {
    // A null completion leaves both states as they were, including the busy marker.
    if (completion != null) {
        // Runs in place when already on the main thread, otherwise hops there.
        withContext(Dispatchers.Main.immediate) {
            applySignInCookie(completion, browserSignInCompletion, signInBusy)
        }
    }
}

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
