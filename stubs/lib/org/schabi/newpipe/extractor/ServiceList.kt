// A small replacement for NewPipeExtractor written for this project: the services and formats the stream resolver uses.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.stream.StreamExtractor

object ServiceList {
    val YouTube = StreamingService()
}

class StreamingService {
    fun getStreamExtractor(url: String): StreamExtractor = StreamExtractor(url)
}

enum class MediaFormat(val mimeType: String) {
    M4A("audio/mp4"),
    WEBMA_OPUS("audio/webm"),
    WAV("audio/wav"),
    ;

    companion object {
        fun ofMime(mime: String): MediaFormat? = entries.firstOrNull { mime.startsWith(it.mimeType) }
    }
}
