package com.music.bitchord.data

import com.music.bitchord.data.sources.SourceTrackKeys
import com.music.bitchord.data.sources.StreamFormat
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Now-playing audio format plus per-track stream bookkeeping (picked
 * bitrate, declared format, source label) for the sound-quality badge and
 * the "nerd" info section of the now-playing screen.
 */
object NerdStats {
    // MIME suffixes treated as lossless codecs.
    private val LOSSLESS_CODEC_SUFFIXES = listOf("flac", "alac", "raw")

    /**
     * Bitrate bounds of Snapshot's lossy tiers; its medium tier, 81..255 kbps, lies between them, so a change
     * here must be made there too.
     */
    const val LOW_QUALITY_MAX_KBPS = 80
    const val HI_QUALITY_KBPS = 256

    class Snapshot(
        /** MIME type, e.g. "audio/flac", "audio/opus", "audio/mp4a-latm". */
        val mimeType: String?,
        val bitrateKbps: Int?,
        val sampleRateHz: Int?,
        val channels: Int?,
        /** Bits per sample, or null when unknown. */
        val bitDepth: Int? = null,
        /**
         * What the resolved source's own metadata claims this stream is,
         * kept alongside the measured values.
         */
        val claimed: StreamFormat? = null,
        /** Display name of the source that provided the stream; null when unknown. */
        val sourceName: String? = null,
        /** Codec/container line for the badge; null when there is nothing to show. */
        val container: String? = null,
        /** How far the bitrate figure behind this snapshot can be trusted. */
        val bitrateProvenance: TelemetryProvenance = TelemetryProvenance.UNKNOWN,
        /** Derived PCM data rate, for streams that carry no bitrate of their own. */
        val pcmDataRateKbps: Int? = null,
    ) {
        /**
         * Sample rate or bit depth is below what the source's own metadata
         * claimed.
         */
        val downgraded: Boolean get() {
            // Only a value below the claim counts; a missing value on either side, or a higher
            // rate or depth, is not a downgrade.
            val wantedRate = claimed?.sampleRateHz
            val wantedDepth = claimed?.bitDepth
            return (wantedRate != null && sampleRateHz != null && sampleRateHz < wantedRate) ||
                (wantedDepth != null && bitDepth != null && bitDepth < wantedDepth)
        }

        /**
         * Lossless streams fall into none of the lossy bitrate tiers, whatever their bitrate.
         */
        val isLossless: Boolean get() = isLosslessMime(mimeType)

        val isDolbyAtmos: Boolean get() = isDolbyAtmosMime(mimeType)

        /**
         * Lossless source that decodes above CD quality (>16bit depth or
         * >48kHz sample rate).
         */
        val isHiRes: Boolean get() =
            isLossless && ((bitDepth ?: 0) > 16 || (sampleRateHz ?: 0) > 48_000)

        /**
         * Lossy tiers by bitrate: ≥ 256 kbps is "Hi Quality", 81..255 kbps is
         * "Medium Quality" and 1..80 kbps is "Low Quality". An unknown bitrate
         * falls through every tier.
         */
        val isHiQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) >= HI_QUALITY_KBPS

        /**
         * A null or zero bitrate maps to 0, which is in no tier.
         */
        val isMediumQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) in 81..255

        val isLowQuality: Boolean get() = !isLossless && (bitrateKbps ?: 0) in 1..LOW_QUALITY_MAX_KBPS
    }

    /**
     * Case-sensitive, unlike codecLabel; "audio/raw" counts as lossless through the "raw" suffix.
     */
    fun isLosslessMime(mimeType: String?): Boolean =
        mimeType != null &&
            (LOSSLESS_CODEC_SUFFIXES.any { mimeType.endsWith(it) } || mimeType.startsWith("audio/dsd"))

    /** Frequency in MHz for rates of at least 1 MHz (e.g. DSD), otherwise null. */
    fun megahertzLabel(hz: Int): String? =
        if (hz < 1_000_000) null
        else BigDecimal(hz).movePointLeft(6).stripTrailingZeros().toPlainString() + " MHz"

    /**
     * Plain E-AC-3 is treated as Atmos as well as E-AC-3 JOC.
     */
    fun isDolbyAtmosMime(mimeType: String?): Boolean =
        mimeType != null && (mimeType.endsWith("eac3-joc") || mimeType.endsWith("eac3"))

    /**
     * Only the "wav" suffix is matched ignoring case.
     */
    fun isRawPcm(mimeType: String?): Boolean =
        mimeType != null &&
            (mimeType == "audio/raw" || mimeType.endsWith("wav", ignoreCase = true) || mimeType == "audio/x-wav")

    /** Short display name of the codec behind a MIME type. */
    fun codecLabel(mimeType: String?): String? {
        if (mimeType == null) return null
        return when {
            mimeType.endsWith("flac", ignoreCase = true) -> "FLAC"
            mimeType.endsWith("opus", ignoreCase = true) -> "Opus"
            mimeType.endsWith("mp4a-latm", ignoreCase = true) || mimeType.endsWith("aac", ignoreCase = true) -> "AAC"
            mimeType.endsWith("mpeg", ignoreCase = true) || mimeType.endsWith("mp3", ignoreCase = true) -> "MP3"
            mimeType.endsWith("alac", ignoreCase = true) -> "ALAC"
            mimeType.endsWith("raw", ignoreCase = true) -> "PCM"
            // Keeps the whole subtype, e.g. "audio/dsd64" gives "DSD64".
            mimeType.startsWith("audio/dsd", ignoreCase = true) ->
                mimeType.substringAfter('/').uppercase(Locale.ROOT)
            mimeType.endsWith("vorbis", ignoreCase = true) -> "Vorbis"
            mimeType.endsWith("eac3-joc", ignoreCase = true) -> "E-AC-3 JOC"
            mimeType.endsWith("eac3", ignoreCase = true) -> "E-AC-3"
            // Any other subtype is shown uppercased, e.g. "audio/x-wav" gives "X-WAV".
            mimeType.contains("/") -> mimeType.substringAfterLast("/").uppercase(Locale.ROOT)
            else -> mimeType.uppercase(Locale.ROOT)
        }
    }

    /**
     * Null while no format is known, including right after a track transition.
     */
    val current = MutableStateFlow<Snapshot?>(null)

    /**
     * Ids of tracks currently racing for a lossless source: added when the
     * race starts, removed when it ends.
     */
    val racingLossless = MutableStateFlow<Set<String>>(emptySet())

    // videoId → bitrateKbps of the stream picked for playback.
    private val picked = ConcurrentHashMap<String, Int>()
    // Track id → format declared by the source's own track model. Looked up
    // by exact mediaId first, then by the track key parsed from a composite
    // mediaId (see [SourceTrackKeys]).
    private val declared = ConcurrentHashMap<String, StreamFormat>()
    // Track id → label of the source the stream came from.
    private val sources = ConcurrentHashMap<String, String>()

    /**
     * Cap for the per-track maps above; a map that reaches it is cleared so
     * it cannot grow without bound over a long session.
     */
    private const val MAX_REMEMBERED = 64

    /**
     * update retries until it wins, so concurrent start and end calls for different ids are not
     * lost. Starting one id twice still needs only one end to drop it.
     */
    fun onLosslessRaceStart(videoId: String) {
        racingLossless.update { it + videoId }
    }

    fun onLosslessRaceEnd(videoId: String) {
        racingLossless.update { it - videoId }
    }

    fun onStreamPicked(videoId: String, kbps: Int, source: String? = null) {
        // A non-positive bitrate is not stored, but the source label below is still recorded.
        if (kbps > 0) {
            // The cap is checked before writing even when the key already exists, so overwriting
            // an entry in a full map wipes every other entry.
            if (picked.size >= MAX_REMEMBERED) picked.clear()
            picked[videoId] = kbps
        }
        if (!source.isNullOrBlank()) {
            if (sources.size >= MAX_REMEMBERED) sources.clear()
            sources[videoId] = source
        }
    }

    fun onSourceStream(trackId: String?, format: StreamFormat, source: String? = null) {
        // The format is stored whatever its content; only the label needs to be non-blank.
        if (trackId.isNullOrBlank()) return
        if (declared.size >= MAX_REMEMBERED) declared.clear()
        declared[trackId] = format
        if (!source.isNullOrBlank()) {
            if (sources.size >= MAX_REMEMBERED) sources.clear()
            sources[trackId] = source
        }
    }

    /**
     * Records the source label for a track; ignored when either the id or
     * the label is blank.
     */
    fun recordSource(mediaId: String?, source: String?) {
        if (mediaId.isNullOrBlank() || source.isNullOrBlank()) return
        if (sources.size >= MAX_REMEMBERED) sources.clear()
        sources[mediaId] = source
    }

    /**
     * The label stamped for this exact mediaId, without the composite-key
     * fallback that [sourceFor] adds.
     */
    fun exactSourceFor(mediaId: String?): String? = mediaId?.let { sources[it] }

    /**
     * The label for this exact mediaId, or else the one recorded for the
     * track key parsed from a composite mediaId.
     */
    fun sourceFor(mediaId: String?): String? {
        mediaId ?: return null
        sources[mediaId]?.let { return it }
        val parsed = SourceTrackKeys.parse(mediaId)
        if (parsed != null) {
            // A parsed track key ends the lookup: a miss under that key returns null.
            parsed.second?.let { return sources[it] }
        }
        return null
    }

    fun pickedBitrateKbps(videoId: String?): Int? = videoId?.let { picked[it] }

    /** Drops the declared format and source label recorded for a track. */
    fun clearDeclared(trackId: String?) {
        trackId ?: return
        // Only the exact id is removed; entries under a parsed track key and the picked bitrate
        // stay.
        declared.remove(trackId)
        sources.remove(trackId)
    }

    /**
     * The format declared for this exact mediaId, or else the one recorded
     * for the track key parsed from a composite mediaId.
     */
    fun declaredFormat(mediaId: String?): StreamFormat? {
        mediaId ?: return null
        declared[mediaId]?.let { return it }
        val parsed = SourceTrackKeys.parse(mediaId)
        if (parsed != null) {
            parsed.second?.let { return declared[it] }
        }
        return null
    }

    /** Drops the last known format so the next snapshot starts from a clean slate. */
    fun onTrackTransition() {
        // Only the snapshot is dropped; per-track maps and lossless races survive the transition.
        current.value = null
    }

    /** Full reset of the current snapshot, lossless races and per-track maps. */
    fun forgetLastSession() {
        current.value = null
        racingLossless.value = emptySet()
        picked.clear()
        declared.clear()
        sources.clear()
    }
}
