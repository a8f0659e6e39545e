package com.music.bitchord.desktop

import com.music.valdetec.desktop.DesktopAnalysisRuntime
import com.music.valdetec.desktop.DesktopMacMedia
import com.music.valdetec.desktop.DesktopPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Windows' media controls (the system media transport controls) over the native library `wiwymusic_windows_media`,
 * as [DesktopMacMedia] on macOS: the library calls [onCommand] with the same codes. Off Windows each call returns at once.
 */
object DesktopWindowsMedia {
    private const val LIBRARY = "wiwymusic_windows_media"
    private val started = AtomicBoolean(false)
    @Volatile private var controller: DesktopMacMedia.Controller? = null

    fun start(controller: DesktopMacMedia.Controller) {
        this.controller = controller
        if (!DesktopPlatform.isWindows() || !started.compareAndSet(false, true)) return
        val ready = runCatching {
            DesktopAnalysisRuntime.loadNative(LIBRARY)
            nativeStart()
        }.onFailure {
            DesktopTrackLog.log("Windows media controls unavailable: ${it.message}")
        }.getOrDefault(false)
        if (!ready) started.set(false)
    }

    /** Shows [state] (null: no track) in the system's media controls. */
    fun publish(state: DesktopPlaybackState?) {
        if (!started.get()) return
        val song = state?.song
        runCatching { nativeUpdate(song?.title.orEmpty(), song?.artist.orEmpty(), song?.albumName.orEmpty(), state?.isPlaying == true, song != null) }
    }

    fun stop() {
        controller = null
        if (!started.compareAndSet(true, false)) return
        runCatching { nativeStop() }
    }

    @JvmStatic
    fun onCommand(command: Int) {
        controller?.let { DesktopMacMedia.routeCommand(command, it) }
    }

    private external fun nativeStart(): Boolean
    private external fun nativeStop()
    private external fun nativeUpdate(title: String, artist: String, album: String, isPlaying: Boolean, hasTrack: Boolean)
}
