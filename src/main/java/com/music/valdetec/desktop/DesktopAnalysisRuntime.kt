package com.music.valdetec.desktop

import java.io.File

object DesktopAnalysisRuntime {
    /** Loads the native library [name] from the packaged app's resources folder, else from java.library.path; throws if absent. */
    fun loadNative(name: String) {
        val packaged = System.getProperty("compose.application.resources.dir")?.let { File(it, System.mapLibraryName(name)) }
        if (packaged != null && packaged.isFile) System.load(packaged.absolutePath) else System.loadLibrary(name)
    }
}
