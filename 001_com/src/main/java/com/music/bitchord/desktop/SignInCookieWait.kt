package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** If [completion] is present, applies the sign-in state on the main thread. */
private suspend fun waitForSignInCookie(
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
