package com.music.bitchord.desktop

/** The app's native helpers. */
object DesktopAnalysisRuntime {
    /** Loads the native library [libName] from java.library.path; throws when it cannot. */
    fun loadNative(libName: String) = System.loadLibrary(libName)
}
