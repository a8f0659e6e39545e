/*
 * Reads and changes whether the app starts at macOS login, through a native library that is loaded
 * once and only on macOS. Native integer codes become Status values. If the library did not load,
 * status reports UNAVAILABLE, setEnabled throws, and openSystemSettings does nothing.
 */
package com.music.valdetec.desktop

object DesktopMacLoginItem {
    enum class Status {
        UNAVAILABLE,
        DISABLED,
        ENABLED,
        REQUIRES_APPROVAL,
        NOT_FOUND;

        /**
         * True for ENABLED and for REQUIRES_APPROVAL, so a request still awaiting user approval
         * counts as asked for.
         */
        val requested: Boolean
            get() = this == ENABLED || this == REQUIRES_APPROVAL
    }

    private val loaded by lazy {
        DesktopPlatform.isMac() && runCatching {
            DesktopAnalysisRuntime.loadNative("wiwymusic_mac_media")
            true
        }.getOrDefault(false)
    }

    fun status(): Status = if (loaded) fromNative(nativeStatus()) else Status.UNAVAILABLE

    fun setEnabled(enabled: Boolean): Status {
        check(loaded) { "No se pudo acceder al inicio automático de macOS." }
        // A non-null native string is an error message and is thrown as IllegalStateException;
        // otherwise the status is read back fresh.
        nativeSetEnabled(enabled)?.let { error(it) }
        return status()
    }

    fun openSystemSettings() {
        if (loaded) nativeOpenSettings()
    }

    /**
     * Unknown codes, such as 7 or -1, fall back to UNAVAILABLE.
     */
    internal fun fromNative(code: Int): Status = when (code) {
        0 -> Status.DISABLED
        1 -> Status.ENABLED
        2 -> Status.REQUIRES_APPROVAL
        3 -> Status.NOT_FOUND
        else -> Status.UNAVAILABLE
    }

    private external fun nativeStatus(): Int
    private external fun nativeSetEnabled(enabled: Boolean): String?
    private external fun nativeOpenSettings()
}
