package com.music.bitchord.data.sources

/** What a source says about a stream; null fields are unknown. */
data class StreamFormat(
    val codec: String? = null,
    val kbps: Int? = null,
    val sampleRateHz: Int? = null,
    val channels: Int? = null,
    val bitDepth: Int? = null,
)

/** Composite media ids are "sourceId:trackKey". */
object SourceTrackKeys {
    fun parse(mediaId: String): Pair<String, String?>? =
        mediaId.indexOf(':').takeIf { it > 0 }?.let { mediaId.take(it) to mediaId.substring(it + 1).ifEmpty { null } }
}
