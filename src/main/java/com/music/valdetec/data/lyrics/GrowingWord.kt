package com.music.valdetec.data.lyrics

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * One word's growth, pre-planned so it can be sampled cheaply every frame.
 *
 * Plans everything that does not depend on the playback position — the
 * per-character scale, glow, and rise peaks and the shift targets — once, when
 * the word is built. [sampleInto] then only interpolates between them.
 */
class GrowingWord(
    /** This word's position within its line, counting from zero. */
    val index: Int,
    word: LyricWord,
) {
    val startMs = word.startMs
    val endMs = word.endMs

    /** How many characters it has — it grows letter by letter, not as one block. */
    private val chars = word.text.length

    private val scalePeak = FloatArray(chars)
    private val shiftPeak = FloatArray(chars)
    private val risePeak = FloatArray(chars)
    private val bloomPeak = FloatArray(chars)

    /** When the word settles home, not when it is met. */
    val restsAtMs: Long

    init {
        // Clamped to at least 1 ms so the divisions below never see zero or a negative hold.
        val held = (endMs - startMs).coerceAtLeast(1L).toFloat()

        // How far this word grows at all: how long the singer holds it and how many
        // letters it spreads across. Cubed so the grow builds in gradually.
        val grown = ((held - 400f) / 2600f).coerceIn(0f, 1f)
        // A 1700 ms hold gives grown 0.5 and earned 0.125. Any hold of 400 ms or less gives 0.
        val earned = grown * grown * grown
        val spread = decayRate(chars, held)
        val hold = minOf(1.1f, held / 1500f)
        val bloomSpread = when {
            chars <= 3 -> 0.85f
            chars >= 6 -> 1.1f
            else -> 1.0f
        }
        val base = if (chars <= 3) 0.05f else 0.04f
        // How far the word lifts, scaled by how long it is held.
        val lift = (held / 2000f).coerceIn(0.3f, 1f)

        for (c in 0 until chars) {
            // A one-letter word takes place 0 rather than dividing by zero.
            val place = if (chars > 1) c.toFloat() / (chars - 1) else 0f
            // The grow reaches less far into the later letters.
            val reach = earned * (1f - place * spread)
            val scale = 1f + base + reach * 0.08f
            scalePeak[c] = scale * 0.98f

            // The glow, growing with the reach.
            bloomPeak[c] = (0.35f + reach * 0.45f) * hold * bloomSpread

            // The lift above the line, read back off the swell itself.
            risePeak[c] = (scale - 1f) / 0.1f * lift

            // The shift apart: each centre scatters out from the word's centre,
            // widened by that letter's swell so neighbours do not strike.
            val toward = ((c + 0.5f) / chars - 0.5f) * 2f
            shiftPeak[c] = toward * (scale - 1f) * 0.7352941f * 0.98f
        }

        // Mirrors sampleInto: the last letter's stagger plus 1.5 holds. Five letters held 1000 ms
        // rest 1860 ms after start.
        val lastRestHolds = 1.5f + (chars - 1).coerceAtLeast(0) * 0.09f
        restsAtMs = startMs + (held * lastRestHolds).toLong()
    }

    /** Sample the growth of character [charIndex] at [positionMs] into [into]. */
    fun sampleInto(charIndex: Int, positionMs: Long, into: CharGrowth) {
        // Matches the clamped hold used in init, so sampling agrees with restsAtMs when end is not
        // after start.
        val span = (endMs - startMs).coerceAtLeast(1L).toFloat()
        // Each letter starts 0.09 of the hold later than the one before it. With a 1000 ms hold,
        // letter 3 starts 270 ms after the word.
        val since = (positionMs - startMs).toFloat() - charIndex * span * 0.09f
        // t reaches 1 at 1.5 holds past the letter's own start. The timeline runs: grow to 0.25,
        // hold to 0.3, return to 0.75, then rest.
        val t = (since / (span * 1.5f)).coerceIn(0f, 1f)
        // charIndex must be below the word's length, or the array read throws.
        val scale = scalePeak[charIndex]
        when {
            t < 0.25f -> {
                val e = smooth(t / 0.25f)
                into.scale = 1f + (scale - 1f) * e
                into.shift = shiftPeak[charIndex] * e
                into.rise = risePeak[charIndex] * e
                into.bloom = bloomPeak[charIndex] * e
            }
            t < 0.3f -> {
                // Held at the peak.
                into.scale = scale
                into.shift = shiftPeak[charIndex]
                into.rise = risePeak[charIndex]
                into.bloom = bloomPeak[charIndex]
            }
            t < 0.75f -> {
                val e = smooth((t - 0.3f) / 0.45f)
                into.scale = scale + (1f - scale) * e
                into.shift = shiftPeak[charIndex] * (1f - e)
                into.rise = risePeak[charIndex] + (1f - risePeak[charIndex]) * e
                into.bloom = bloomPeak[charIndex] * (1f - e)
            }
            else -> {
                into.scale = 1f
                into.shift = 0f
                into.rise = 1f
                into.bloom = 0f
            }
        }
    }
}
