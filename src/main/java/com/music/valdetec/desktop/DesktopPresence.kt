package com.music.valdetec.desktop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Reports this desktop as an online device only while the app is visible,
// and only when a WiwySession exists. Heartbeats stop as soon as the current
// session no longer belongs to the user that started them; the last captured
// session is then reported offline.
suspend fun reportDesktopActivity(
    sessions: StateFlow<WiwySession?>,
    visibility: Flow<Boolean>,
    heartbeatMillis: Long = 15_000L,
    report: suspend (WiwySession, Boolean) -> Unit,
    onCapture: (WiwySession?) -> Unit = {},
) {
    // Keyed on userId only, so a new session for the same user keeps the loop running.
    combine(sessions.map { it?.userId }.distinctUntilChanged(), visibility) { owner, visible ->
        owner to visible
    }.collectLatest { (owner, visible) ->
        if (owner == null || !visible) return@collectLatest
        var captured: WiwySession? = null
        try {
            while (currentCoroutineContext().isActive) {
                // Re-read each beat to pick up the newest session for this owner.
                val session = sessions.value?.takeIf { it.userId == owner } ?: break
                captured = session
                onCapture(session)
                try {
                    withTimeout(4_000) { report(session, true) }
                } catch (cause: CancellationException) {
                    // withTimeout signals expiry with a CancellationException too; rethrow only
                    // when this coroutine is cancelled, so a slow report just skips one beat.
                    if (!currentCoroutineContext().isActive) throw cause
                } catch (_: Exception) {
                }
                delay(heartbeatMillis)
            }
        } finally {
            // NonCancellable lets the offline report run after collectLatest cancels this block;
            // runCatching and the 1.5 s cap ensure onCapture(null) still follows.
            captured?.let { withContext(NonCancellable) { withTimeoutOrNull(1_500) { runCatching { report(it, false) } } } }
            onCapture(null)
        }
    }
}
