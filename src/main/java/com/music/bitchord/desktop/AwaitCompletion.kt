package com.music.bitchord.desktop

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [completion] completes, if there is one. */
private suspend fun awaitCompletion(completion: CompletableDeferred<Unit>?) {
    // Null returns at once; an exceptionally completed deferred rethrows here.
    completion?.await()
}
