// A small replacement for NewPipeExtractor written for this project: reads a video's audio streams from the InnerTube player endpoint.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.MediaFormat

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

/** [averageBitrate] is in kbps, -1 when unknown. */
class AudioStream(val content: String, val averageBitrate: Int, val format: MediaFormat?, val deliveryMethod: DeliveryMethod)

class StreamExtractor(private val url: String) {
    var audioStreams: List<AudioStream> = emptyList()
        private set

    /** Asks the InnerTube host's player endpoint for the video and keeps the audio formats it lists. */
    fun fetchPage() {
        // Only a `v=` query parameter yields the id in this stub. NewPipeExtractor's link handler
        // also accepts other YouTube link forms, such as youtu.be, which this code would misread.
        val videoId = url.substringAfter("v=").substringBefore('&')
        val base = System.getProperty("wiwymusic.innertube.url", "https://music.youtube.com")
        val body = """{"context":{"client":{"clientName":"WEB_REMIX","clientVersion":"1.20250101.01.00"}},"videoId":${Json.encodeToString(videoId)}}"""
        val request = HttpRequest.newBuilder(URI("$base/youtubei/v1/player?prettyPrint=false"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IOException("player: HTTP ${response.statusCode()}")
        val json = Json.parseToJsonElement(response.body()).jsonObject
        val status = json["playabilityStatus"]?.jsonObject
        // An unplayable video throws IllegalStateException in this stub, unlike NewPipeExtractor,
        // which throws ContentNotAvailableException.
        if (status?.text("status") != "OK") error("Content not available: ${status?.text("reason")}")
        audioStreams = json["streamingData"]?.jsonObject?.get("adaptiveFormats")?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { it.text("mimeType").startsWith("audio/") }
            .map { f ->
                val bps = f.text("averageBitrate").ifEmpty { f.text("bitrate") }.toIntOrNull()
                AudioStream(f.text("url"), bps?.div(1000) ?: -1, MediaFormat.ofMime(f.text("mimeType")), DeliveryMethod.PROGRESSIVE_HTTP)
            }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private companion object {
        val client: HttpClient = HttpClient.newHttpClient()
    }
}
