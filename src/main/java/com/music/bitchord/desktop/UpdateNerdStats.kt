package com.music.bitchord.desktop

import androidx.compose.runtime.State

import com.music.bitchord.data.NerdStats

/**
 * Mirrors the playing stream's format and source into the shared [NerdStats] snapshot,
 * clearing it while no stream format is known.
 */
internal suspend fun updateNerdStats(playback: State<DesktopPlaybackState>) {
    val p = playback.value
    // A null format clears the snapshot. For example, "audio/webm; codecs=opus" becomes
    // "audio/webm" and "Audio/FLAC" becomes "audio/flac".
    NerdStats.current.value = p.streamFormat?.let { format ->
        NerdStats.Snapshot(
            mimeType = format.codec?.substringAfterLast('/')?.substringBefore(';')?.trim()
                ?.lowercase()?.let { "audio/$it" },
            bitrateKbps = format.kbps,
            sampleRateHz = format.sampleRateHz,
            channels = format.channels,
            bitDepth = format.bitDepth,
            sourceName = p.streamSourceId?.let { DesktopSourceRegistry.adapterFor(it)?.name ?: it },
        )
    }
}
