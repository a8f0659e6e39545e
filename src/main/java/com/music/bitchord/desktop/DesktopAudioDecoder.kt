package com.music.bitchord.desktop

import java.io.InputStream
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Interleaved PCM as the decoder hands it out: 4-byte samples are float when [floatOutput], else signed ints. */
data class DesktopPcmFormat(
    val sampleRate: Int,
    val channels: Int,
    val bytesPerSample: Int,
    val floatOutput: Boolean,
)

/**
 * Decodes a stream into PCM by handing it to FFmpeg (the `ffmpeg` program, run as a process
 * that writes raw samples to its stdout). The stream's own format and length come from `ffprobe`.
 */
class DesktopAudioDecoder {
    lateinit var outputFormat: DesktopPcmFormat
        private set
    var durationUs: Long = 0
        private set
    /** What the stream holds, as measured by ffprobe. */
    var measuredFormat: DesktopStreamFormat? = null
        private set
    /** Playback speed, applied with FFmpeg's atempo filter from the next (re)start on. */
    @Volatile
    var tempo: Float = 1f

    private var url = ""
    private var input = emptyList<String>()
    private var startUs = 0L
    private var process: Process? = null
    @Volatile
    var closed = false
        private set

    fun open(
        url: String,
        headers: Map<String, String>,
        target: DesktopPcmFormat,
        windowedReads: Boolean,
        transport: String?,
    ): Result<Unit> = runCatching {
        val remote = url.startsWith("http://") || url.startsWith("https://")
        this.url = url
        outputFormat = target
        input = buildList {
            if (remote && headers.isNotEmpty()) addAll(listOf("-headers", headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" }))
            if (remote && windowedReads) addAll(listOf("-reconnect", "1", "-multiple_requests", "1"))
        }
        val probe = ProcessBuilder(
            listOf("ffprobe", "-v", "error") + input + listOf(
                "-select_streams", "a:0", "-of", "json", "-show_entries",
                "stream=codec_name,sample_rate,channels,bit_rate,bits_per_raw_sample,bits_per_sample:format=duration,bit_rate",
                url,
            ),
        ).start()
        val text = probe.inputStream.bufferedReader().readText()
        val failure = probe.errorStream.bufferedReader().readText().trim()
        check(probe.waitFor() == 0) { failure.ifEmpty { "Could not read the stream" } }
        val json = Json.parseToJsonElement(text).jsonObject
        val stream = json["streams"]?.jsonArray?.firstOrNull()?.jsonObject ?: error("The stream holds no audio")
        val format = json["format"]?.jsonObject
        fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.content?.toDoubleOrNull()?.toInt()?.takeIf { it > 0 }
        durationUs = ((format?.get("duration")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0) * 1_000_000).toLong()
        val codec = stream["codec_name"]?.jsonPrimitive?.content
        measuredFormat = DesktopStreamFormat(
            // Raw PCM in any container counts as "raw", which the nerd stats know as lossless.
            codec = codec?.let { if (it.startsWith("pcm_")) "raw" else it },
            kbps = (stream.int("bit_rate") ?: format?.int("bit_rate"))?.let { it / 1000 },
            sampleRateHz = stream.int("sample_rate"),
            channels = stream.int("channels"),
            bitDepth = stream.int("bits_per_raw_sample") ?: stream.int("bits_per_sample"),
        )
    }

    /** The decoded PCM from the current position on; FFmpeg is started on the first call after open or seek. */
    @Synchronized
    fun pcm(): InputStream {
        check(!closed) { "Decoder closed" }
        return (process ?: start().also { process = it }).inputStream
    }

    /** Moves to [us]; the next [pcm] call restarts FFmpeg there. */
    @Synchronized
    fun seek(us: Long) {
        process?.destroy()
        process = null
        startUs = us
    }

    fun close() {
        closed = true
        synchronized(this) { process?.destroy() }
    }

    private fun start(): Process {
        val f = outputFormat
        val sampleFormat = if (f.floatOutput) "f32le" else if (f.bytesPerSample == 2) "s16le" else "s32le"
        // Mono goes to both sides at full level (FFmpeg's own upmix lowers it by 3 dB).
        val filters = listOfNotNull(
            "pan=stereo|c0=c0|c1=c0".takeIf { measuredFormat?.channels == 1 && f.channels == 2 },
            "atempo=$tempo".takeIf { tempo != 1f },
        )
        val command = listOf("ffmpeg", "-nostdin", "-v", "error") + input +
            listOf("-ss", String.format(Locale.ROOT, "%.3f", startUs / 1e6), "-i", url, "-vn") +
            (if (filters.isNotEmpty()) listOf("-af", filters.joinToString(",")) else emptyList()) +
            listOf("-f", sampleFormat, "-ac", "${f.channels}", "-ar", "${f.sampleRate}", "-")
        return ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
}
