package com.music.bitchord.desktop

import java.util.concurrent.atomic.AtomicBoolean

/** The runtime the smart-crossfade analysis runs on, started once; nothing is analysed yet, so it holds no work. */
object DesktopAnalysisRuntime {
    private val started = AtomicBoolean(false)

    fun ensureStarted() {
        if (started.compareAndSet(false, true)) DesktopTrackLog.log("analysis runtime started")
    }
}
