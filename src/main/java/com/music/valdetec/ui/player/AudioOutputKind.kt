package com.music.valdetec.ui.player

/**
 * Broad category of an audio output device.
 */
enum class AudioOutputKind {
    /**
     * Declaration order sets ordinal and compareTo, so inserting constants shifts both.
     */
    PHONE,

    WIRED,

    USB,

    BLUETOOTH,

    HDMI,

    /** Anything unrecognized. */
    OTHER,
}
