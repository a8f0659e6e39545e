package com.music.bitchord.ui

/**
 * Holds the installed [AppUiHost]. UI composables use this to read
 * app-wide state without each one taking it as a parameter. [install]
 * must be called before [host] is read.
 *
 * Usage inside a @Composable:
 *   val downloaded = AppUi.host.downloadedIds() // composable member
 */
object AppUi {
    /**
     * Volatile so a host installed on one thread is seen by composables reading on any other
     * thread.
     */
    @Volatile
    private var installed: AppUiHost? = null

    fun install(host: AppUiHost) {
        installed = host
    }

    val host: AppUiHost
        get() = installed ?: error("AppUi.install was not called")
}
