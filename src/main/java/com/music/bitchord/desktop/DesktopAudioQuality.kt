package com.music.bitchord.desktop

/** Stream quality the sources are asked for: the highest bitrate a stream may have. */
enum class DesktopAudioQuality(val maxKbps: Int) {
    LOW(64),
    MEDIUM(128),
    HIGH(Int.MAX_VALUE),
}
