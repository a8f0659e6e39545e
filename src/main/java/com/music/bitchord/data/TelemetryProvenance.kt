package com.music.bitchord.data

/**
 * How much a bitrate figure shown for a stream can be trusted.
 */
enum class TelemetryProvenance {
    /**
     * Snapshot uses UNKNOWN when no provenance is given.
     */
    AUTHORITATIVE,
    MEASURED,
    /** Computed from other measured facts. */
    DERIVED,
    /** No bitrate figure is known. */
    UNKNOWN,
}
