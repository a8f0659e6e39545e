package com.my.kizzy.gateway

import java.lang.reflect.Method

// Looked up reflectively so the code also runs where android.os.SystemClock is absent
private val androidElapsedRealtime: Method? = runCatching {
    Class.forName("android.os.SystemClock").getMethod("elapsedRealtime")
}.getOrNull()

/**
 * Falls back to monotonic System.nanoTime, in milliseconds, when the lookup or call fails.
 */
fun elapsedRealtimeMs(): Long = androidElapsedRealtime
    ?.let { runCatching { it.invoke(null) as Long }.getOrNull() }
    ?: (System.nanoTime() / 1_000_000L)
