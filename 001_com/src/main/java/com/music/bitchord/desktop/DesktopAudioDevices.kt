package com.music.bitchord.desktop

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.MutableStateFlow

/** The sound outputs Java Sound offers; "" stands for the system's default one. */
object DesktopAudioDevices {
    /** The output the user picked. */
    val selected = MutableStateFlow("")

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
