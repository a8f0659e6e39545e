package com.music.bitchord.desktop

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

/** The sound outputs Java Sound offers; "" stands for the system's default one. */
object DesktopAudioDevices {
    /** The output the user picked. */
    val selected = MutableStateFlow("")

    /** The number of outputs, checked every two seconds; a change may mean the chosen one is gone. */
    val changes: Flow<Int> = flow {
        while (true) {
            emit(names().size)
            delay(2_000)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /** Names of the mixers that can play. */
    fun names(): List<String> = AudioSystem.getMixerInfo()
        .filter { AudioSystem.getMixer(it).isLineSupported(Line.Info(SourceDataLine::class.java)) }
        .map { it.name }

    /** The mixer named [name], or null when it is gone (or [name] is the default). */
    fun mixerFor(name: String): Mixer.Info? =
        if (name.isEmpty()) null else AudioSystem.getMixerInfo().firstOrNull { it.name == name }

    fun select(name: String) {
        selected.value = name
    }
}
