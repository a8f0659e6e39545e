package com.music.valdetec.data.lyrics

/** One character's growth at one moment, filled by [GrowingWord.sampleInto] and reused frame after frame. */
class CharGrowth {
    /** Size against the resting letter, 1 at rest. */
    var scale = 1f
    /** Sideways push away from the word's centre, in letter widths. */
    var shift = 0f
    /** How far the letter has risen: 0 before it is sung, 1 once it rests, above 1 while it lifts past. */
    var rise = 0f
    /** Strength of the glow around it, 0 at rest. */
    var bloom = 0f
}

/** Smoothstep: eases [t] in 0..1 in and out. */
fun smooth(t: Float): Float = t * t * (3f - 2f * t)

/**
 * How much less the grow reaches into a word's last letter than into its first, 0..0.6: more letters spread it
 * thinner, a longer hold carries it further.
 */
fun decayRate(chars: Int, heldMs: Float): Float =
    ((chars - 1).coerceAtLeast(0) * 0.08f - heldMs / 10_000f).coerceIn(0f, 0.6f)
