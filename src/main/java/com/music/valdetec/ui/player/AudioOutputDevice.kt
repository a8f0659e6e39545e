package com.music.valdetec.ui.player

/**
 * One selectable playback route (output device). [id] identifies the device;
 * [kind] is its category; [name] is the device's display name; [isActive] marks
 * the current selection.
 */
data class AudioOutputDevice(
    val id: Int,
    val name: String,
    val kind: AudioOutputKind,
    val isActive: Boolean = false,
)
