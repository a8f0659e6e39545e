package com.music.bitchord.desktop

import java.util.concurrent.atomic.AtomicBoolean

/** The app's native helpers, and the runtime the smart-crossfade analysis runs on (nothing is analysed yet). */
object DesktopAnalysisRuntime {
    private val started = AtomicBoolean(false)

    /** Loads the native library [libName] from java.library.path; throws when it cannot. */
    fun loadNative(libName: String) = System.loadLibrary(libName)

    /** Starts the analysis runtime the first time; it holds no work yet. */
    fun ensureStarted() {
        if (started.compareAndSet(false, true)) DesktopTrackLog.log("analysis runtime started")
    }
}
