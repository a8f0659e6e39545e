package com.music.bitchord.ui.player

/** What the output device is given: its sample rate, bits per sample and the device's name. */
data class OutputFormatUi(val sampleRateHz: Int? = null, val bitDepth: Int? = null, val device: String? = null)
