package com.music.valdetec.data.innertube

import com.music.bitchord.data.innertube.Innertube
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream

/** Finds a playable audio stream of a video: the player's own list first, else extraction. */
object StreamResolver {
    class Stream(val url: String, val kbps: Int, val mime: String) {
        val downloadExtension: String
            get() = when {
                "mp4" in mime -> "m4a"
                "webm" in mime -> "webm"
                else -> mime.substringAfter('/')
            }
    }

    /** Read before resolving; the extractor needs no set-up of its own. */
    val init: Unit = Unit

    /** The best audio format the player lists under [maxKbps] (mp4 only if [requireM4a]), else its smallest one. */
    suspend fun innerTubeXStream(videoId: String, maxKbps: Int, requireM4a: Boolean): Stream? {
        val streams = Innertube.player(videoId)["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .map { Stream(it.text("url"), (it.text("averageBitrate").ifEmpty { it.text("bitrate") }.toIntOrNull() ?: 0) / 1000, it.text("mimeType").substringBefore(';').trim()) }
            .filter { it.url.isNotEmpty() && it.mime.startsWith(if (requireM4a) "audio/mp4" else "audio/") }
        return streams.filter { it.kbps <= maxKbps }.maxByOrNull { it.kbps } ?: streams.minByOrNull { it.kbps }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    suspend fun newPipeStream(videoId: String, select: (List<Pair<Int, AudioStream>>) -> AudioStream?): Stream =
        withContext(Dispatchers.IO) { extractStreamBlock(videoId, select) }

    fun isM4a(stream: AudioStream): Boolean = stream.format == MediaFormat.M4A

    fun isWebmOpus(stream: AudioStream): Boolean = stream.format == MediaFormat.WEBMA_OPUS

    /** The highest known bitrate at or under [maxKbps]. */
    fun underCeiling(streams: List<Pair<Int, AudioStream>>, maxKbps: Int): AudioStream? =
        streams.filter { it.first in 1..maxKbps }.maxByOrNull { it.first }?.second

    fun getMime(stream: AudioStream): String = stream.format?.mimeType ?: "audio/*"

    fun pickForQuality(streams: List<Pair<Int, AudioStream>>): AudioStream? = streams.maxByOrNull { it.first }?.second

    suspend fun resolveUncached(videoId: String): Stream {
        init
        return innerTubeXStream(videoId, Int.MAX_VALUE, false) ?: newPipeStream(videoId, ::pickForQuality)
    }
}
