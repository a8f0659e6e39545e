package com.music.bitchord.ui.components

/**
 * Hands the most recently long-pressed [HeldItem] over to whoever consumes it,
 * as long as it was recorded recently enough.
 */
object LongPressOrigin {
    private var held: HeldItem? = null
    private var recordedAt = 0L

    /**
     * A long-press older than half a second is treated as gone.
     */
    private const val FRESH_NANOS = 500_000_000L   // 0.5 s

    internal fun record(item: HeldItem) {
        held = item
        // nanoTime is monotonic, so wall-clock changes never skew the freshness check.
        recordedAt = System.nanoTime()
    }

    /** The recorded item if it was recorded less than [FRESH_NANOS] ago,
     *  otherwise null. Clears the recorded item either way. */
    fun consume(): HeldItem? =
        held?.takeIf { System.nanoTime() - recordedAt < FRESH_NANOS }.also { held = null }
}
