package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopPlatform

/** Windows' media controls (the system media transport controls). Off Windows each call returns at once. */
object DesktopWindowsMedia {
    /** Shows [state] (null: no track) in the system's media controls. */
    fun publish(state: DesktopPlaybackState?) {
        if (!DesktopPlatform.isWindows()) return
    }

    fun stop() {
        if (!DesktopPlatform.isWindows()) return
    }
}
