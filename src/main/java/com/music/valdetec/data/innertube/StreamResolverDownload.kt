package com.music.valdetec.data.innertube

import com.music.valdetec.data.TrackLog

/**
 * Finds a downloadable stream in the requested container under [maxKbps]:
 * InnerTubeX's pick first, then extraction's ceiling filter, and last
 * an over-ceiling InnerTubeX pick when extraction fails.
 */
internal suspend fun downloadStreamBlock(
    videoId: String,
    maxKbps: Int,
    requireM4a: Boolean,
): StreamResolver.Stream {
    // Make sure the resolver is initialised before resolving.
    StreamResolver.init
    var unreachable = false // set when extraction could not reach the video, as opposed to finding no copy
    // A pick in the wrong container counts as not found, so it is never returned, not even as the
    // last resort.
    val found = StreamResolver.innerTubeXStream(videoId, maxKbps, requireM4a)
        ?.takeIf { if (requireM4a) it.downloadExtension == "m4a" else it.downloadExtension == "webm" }
    if (found != null) {
        // An over-ceiling pick stays in found as the fallback, since extraction may still find a
        // lower bitrate.
        if (found.kbps <= maxKbps) return found
        TrackLog.d("WiwyMusic", "InnerTubeX's ${found.kbps}kbps is over the $maxKbps" +
            "kbps download ceiling for $videoId")
    }
    val format = if (requireM4a) "MP4" else "Opus"
    if (found == null) {
        TrackLog.w("WiwyMusic", "InnerTubeX found no usable $format for $videoId; extracting")
    }
    runCatching {
        // Any exception here, including select finding nothing under the ceiling, falls through to
        // the fallback below.
        StreamResolver.newPipeStream(videoId) { candidates ->
            candidates.filter {
                if (requireM4a) StreamResolver.isM4a(it.second) else StreamResolver.isWebmOpus(it.second)
            }
                .let { StreamResolver.underCeiling(it, maxKbps) }
        }
    }.onSuccess { return it }
        .onFailure {
            unreachable = it is java.io.IOException
            TrackLog.w("WiwyMusic", "extraction found no $format for $videoId: ${it.message}")
        }
    // Extraction failed: fall back to the over-ceiling InnerTubeX pick if there was one.
    found?.let { return it }
    // An unreachable video may be reached later, so the message suggests retrying.
    if (unreachable) error("Couldn't reach a downloadable copy just now — try again")
    error("No downloadable audio for this track")
}
