/*
 * Serializable record of a stream track's audio quality and format details.
 */
package com.music.valdetec.desktop

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is missing.
 */
@Serializable
data class DesktopModuleStreamTrack(
    val audioQuality: String = "",
    val mimeType: String? = null,
    val bitDepth: Int? = null,
    val sampleRate: Double? = null,
    val bitrate: Int? = null,
)
