/*
 * Stores each newly selected output device name on the engine and queues a Reconfigure command,
 * ignoring a name equal to the current one.
 */
package com.music.bitchord.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class OutputDeviceCollector(
    private val engine: DesktopPlaybackEngine,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val selected = value
        if (selected != engine.observedOutputDevice) {
            engine.observedOutputDevice = selected
            engine.commands.add(DesktopPlaybackEngine.Command.Reconfigure)
        }
    }
}
