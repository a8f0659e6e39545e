/*
 * Runs a repository call and returns its outcome as a Result. If the call is rejected and a cookie
 * is set, the session is refreshed and the call retried once. Cancellation is rethrown, and every
 * outcome is logged under the label.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.callSafely(
    label: String,
    block: suspend () -> T,
): Result<T> {
    // A failure counts as rejected only when its message contains 401, 403 or "rejected" in any
    // case. A null message never counts.
    val result = runCatching { block() }.recoverCatching { error ->
        val rejected = error.message?.let { msg ->
            msg.contains("401") || msg.contains("403") ||
                msg.contains("rejected", ignoreCase = true)
        } == true
        if (rejected && Innertube.cookie != null) {
            DebugLog.w("WiwyMusic", "$label rejected; refreshing active session context once")
            Innertube.refreshSessionScope()
            // If the retry fails, its error replaces the original one.
            runCatching { block() }.getOrThrow()
        } else {
            throw error
        }
    }
    // Cancellation is rethrown rather than reported as a failure.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    result
        .onSuccess { DebugLog.d("WiwyMusic", "$label ok") }
        .onFailure { DebugLog.w("WiwyMusic", "$label failed: ${it.message}") }
    return result
}
