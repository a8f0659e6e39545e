/*
 * Opens a stream for playback. A fresh decoder is opened on the stream's URL, headers and read
 * settings with a fixed float output target, seeked when a start offset is given, and wrapped in a
 * decode-ahead source inside an engine Track.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

internal class OpenTrackAction(
    val stream: DesktopStream,
    val startAtMs: Long,
    val song: Song,
) {
    suspend operator fun invoke(): Result<DesktopPlaybackEngine.Track> {
            val decoder = DesktopAudioDecoder()
            val target = DesktopPcmFormat(44_100, 2, 4, floatOutput = true)
            // If opening fails, the decoder is closed before the failure is returned, so no open
            // decoder is left behind.
            return decoder.open(stream.url, stream.headers, target, stream.windowedReads, stream.transport)
                .map {
                    // Milliseconds become microseconds here, so 1500 ms seeks to 1,500,000, the
                    // same value as initialPositionUs.
                    if (startAtMs > 0) decoder.seek(startAtMs * 1000)
                    DesktopPlaybackEngine.Track(
                        song = song,
                        // The decode happens ahead of the playhead, on its own thread.
                        source = DesktopDecodeAhead(
                            decoder = decoder,
                            outputFormat = decoder.outputFormat,
                            durationUs = decoder.durationUs,
                            measuredFormat = decoder.measuredFormat,
                            label = "WiwyMusic-Decode " + song.title.take(24),
                        ),
                        stream = stream,
                        initialPositionUs = startAtMs * 1000,
                    )
                }
                .onFailure { decoder.close() }
    }
}
