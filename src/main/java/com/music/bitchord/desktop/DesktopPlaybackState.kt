package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.SmartAnalysis
import com.music.bitchord.data.settings.TransitionWindow

/**
 * What the desktop player UI shows.
 */
data class DesktopPlaybackState(
    val song: Song? = null,
    val isPlaying: Boolean = false,
    val volume: Float = 1f,
    val isLoading: Boolean = false,
    // Position is sampled: it comes with the time it was taken at
    // ([positionSampledAtNanos]), so it can be interpolated up to now.
    val positionMs: Long = 0,
    val positionSampledAtNanos: Long = 0,
    // Bumped on every seek.
    val seeks: Int = 0,
    val awaitingAudio: Boolean = false,
    val durationMs: Long = 0,
    // A failure to tell the user about (set by the load and by a version switch).
    val message: String? = null,
    // The track played to its end and nothing followed it.
    val ended: Boolean = false,
    // Format of the stream serving the current track.
    val streamFormat: DesktopStreamFormat? = null,
    // Which source is serving that stream.
    val streamSourceId: String? = null,
    // A swap to a better stream is in flight.
    val searchingBetter: Boolean = false,
    val mixing: Boolean = false,
    // The overlap window of the transition being mixed; null when none runs.
    val transitionWindow: TransitionWindow? = null,
    // The smart-crossfade analysis for the current track.
    val smartAnalysis: SmartAnalysis = SmartAnalysis(),
)
