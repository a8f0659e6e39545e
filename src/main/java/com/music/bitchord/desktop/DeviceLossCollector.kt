package com.music.bitchord.desktop

import kotlinx.coroutines.flow.FlowCollector
import com.music.valdetec.desktop.DesktopPlatform

/**
 * Watches for the chosen output device disappearing and falls back to the
 * default one. Skipped on Windows.
 */
internal class DeviceLossCollector(
    private val engine: DesktopPlaybackEngine,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (DesktopPlatform.isWindows()) return
        val chosen = engine.observedOutputDevice
        if (chosen.isNotEmpty() && DesktopAudioDevices.mixerFor(chosen) == null) {
            DesktopAudioDevices.select("")
            engine.observedOutputDevice = ""
            engine.commands.add(DesktopPlaybackEngine.Command.Reconfigure)
        }
    }
}
