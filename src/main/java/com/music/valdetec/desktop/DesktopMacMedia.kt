/*
 * Connects macOS system media controls to the player. start loads the native library and stores a
 * Controller, publish sends now-playing metadata to native code, and native code calls onCommand
 * with an integer that routeCommand turns into a Controller callback. The started flag blocks a
 * second native start and gates publish. A failed load or a false nativeStart resets the flag, so
 * a later start can try again. stop clears the controller and shuts the native side down, and a
 * shutdown hook calls it after a successful start.
 */
package com.music.valdetec.desktop

import com.music.bitchord.desktop.DesktopAnalysisRuntime
import com.music.bitchord.desktop.DesktopPlaybackState
import com.music.bitchord.desktop.DesktopTrackLog
import java.util.concurrent.atomic.AtomicBoolean

object DesktopMacMedia {
    data class Controller(
        val onPlay: () -> Unit,
        val onPause: () -> Unit,
        val onToggle: () -> Unit,
        val onNext: () -> Unit,
        val onPrevious: () -> Unit,
    )

    private const val LIBRARY = "wiwymusic_mac_media"
    private const val COMMAND_PLAY = 0
    private const val COMMAND_PAUSE = 1
    private const val COMMAND_TOGGLE = 2
    private const val COMMAND_NEXT = 3
    private const val COMMAND_PREVIOUS = 4

    private val started = AtomicBoolean(false)
    @Volatile private var controller: Controller? = null

    fun start(controller: Controller) {
        // The controller is stored before the platform and started checks, so a repeated start
        // call replaces the callbacks even when native setup has already run.
        this.controller = controller
        if (!DesktopPlatform.isMac() || !started.compareAndSet(false, true)) return
        val ready = runCatching {
            DesktopAnalysisRuntime.loadNative(LIBRARY)
            nativeStart()
        }.onFailure {
            DesktopTrackLog.log("macOS media controls unavailable: ${it.message}")
        }.getOrDefault(false)
        if (!ready) {
            started.set(false)
            return
        }
        Runtime.getRuntime().addShutdownHook(Thread({ stop() }, "wiwymusic-mac-media-stop"))
    }

    fun stop() {
        controller = null
        if (!started.compareAndSet(true, false)) return
        runCatching { nativeStop() }
    }

    fun publish(state: DesktopPlaybackState?) {
        // Does nothing until started; native failures are swallowed. Null means no track.
        if (!started.get()) return
        val song = state?.song
        runCatching {
            nativeUpdate(
                title = song?.title.orEmpty(),
                artist = song?.artist.orEmpty(),
                album = song?.albumName.orEmpty(),
                isPlaying = state?.isPlaying == true,
                hasTrack = song != null,
            )
        }
    }

    /**
     * Static so native code can call it. Commands that arrive before start or after stop find no
     * controller and are dropped.
     */
    @JvmStatic
    fun onCommand(command: Int) {
        controller?.let { routeCommand(command, it) }
    }

    /**
     * Codes outside 0–4 match no branch and are ignored.
     */
    internal fun routeCommand(command: Int, target: Controller) {
        when (command) {
            COMMAND_PLAY -> target.onPlay()
            COMMAND_PAUSE -> target.onPause()
            COMMAND_TOGGLE -> target.onToggle()
            COMMAND_NEXT -> target.onNext()
            COMMAND_PREVIOUS -> target.onPrevious()
        }
    }

    private external fun nativeStart(): Boolean
    private external fun nativeStop()
    private external fun nativeUpdate(
        title: String,
        artist: String,
        album: String,
        isPlaying: Boolean,
        hasTrack: Boolean,
    )
}
