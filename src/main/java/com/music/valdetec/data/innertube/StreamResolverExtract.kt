/*
 * Fetches a YouTube watch page through NewPipe, keeps audio streams that have a non-blank URL and
 * progressive HTTP delivery, hands them to the caller's selector as bitrate/stream pairs, and
 * wraps its pick with the stream's MIME type.
 */
package com.music.valdetec.data.innertube

import com.music.valdetec.data.MonotonicClock
import com.music.valdetec.data.TrackLog
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod

/** Extracts the page's progressive audio streams and lets [select] pick one. */
internal suspend fun extractStreamBlock(
    videoId: String,
    select: (List<Pair<Int, AudioStream>>) -> AudioStream?,
): StreamResolver.Stream {
    val started = MonotonicClock.nowMs()
    val streamExtractor = ServiceList.YouTube.getStreamExtractor("https://www.youtube.com/watch?v=$videoId")
        .also { it.fetchPage() }
    // Only directly downloadable streams reach select; blank URLs and other delivery methods are
    // dropped.
    val streams = streamExtractor.audioStreams.filter { !it.content.isNullOrBlank() && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
    val stream = select(streams.map { it.averageBitrate to it })
        ?: error("Track unavailable: no audio streams")
    TrackLog.d("WiwyMusic", "NewPipe picked ${stream.format?.name} @ ${stream.averageBitrate}kbps (extraction held the gate ${MonotonicClock.nowMs() - started}ms)")
    return StreamResolver.Stream(stream.content, stream.averageBitrate, StreamResolver.getMime(stream))
}
