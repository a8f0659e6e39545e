package com.music.bitchord.desktop

import com.music.bitchord.data.sources.StreamFormat
import kotlinx.coroutines.Deferred

/** What a source says about a stream serving the current track. */
typealias DesktopStreamFormat = StreamFormat

/**
 * Where a track's audio is read from: a URL or a local path, which FFmpeg opens as is.
 * [sourceId] names the source that served it (null for a local file).
 */
class DesktopStream(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    // Read in ranged requests that survive a dropped connection (remote streams).
    val windowedReads: Boolean = false,
    // The protocol, when the URL does not say; FFmpeg picks it from the URL otherwise.
    val transport: String? = null,
    val sourceId: String? = null,
)

/**
 * A stream to play now, and a better one still being looked for ([pendingSubstitute]),
 * which yields null when none turned up.
 */
class DesktopLiveResolution(
    val stream: DesktopStream,
    val pendingSubstitute: Deferred<DesktopStream?>? = null,
)
