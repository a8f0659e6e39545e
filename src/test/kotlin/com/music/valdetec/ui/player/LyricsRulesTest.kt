package com.music.valdetec.ui.player

import androidx.compose.runtime.mutableLongStateOf
import com.music.valdetec.data.lyrics.CharGrowth
import com.music.valdetec.data.lyrics.GrowingWord
import com.music.valdetec.data.lyrics.LyricLine
import com.music.valdetec.data.lyrics.LyricWord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The lyrics pane's rules: the gap dots' fill, the backing line's window and a growing word's course. */
class LyricsRulesTest {
    @Test
    fun aGapFillsOnlyWhileItLastsAndTheDrawPassTakesTheLiveProgress() {
        val clock = mutableLongStateOf(0L)
        val gap = GapFillProgress(clock, LyricLine(2_000, ""), 6_000)
        assertEquals(listOf(0f, 0f, -1f, 1f, 1f), listOf(1_000L, 2_000, 4_000, 6_000, 9_000).map { clock.longValue = it; gap() })
    }

    @Test
    fun aBackingLineIsDueFrom250MsEarlyUntilItsEnd() {
        val clock = mutableLongStateOf(0L)
        val due = BackingDueCheck(clock, LyricLine(1_000, "(eco)", 3_000))
        assertEquals(listOf(false, true, true, false), listOf(749L, 750, 2_999, 3_000).map { clock.longValue = it; due() })
    }

    @Test
    fun aHeldWordGrowsPeaksAndRestsLetterByLetterWhileAShortOneBarelyMoves() {
        val word = GrowingWord(0, LyricWord("luna", 10_000, 12_000))
        val g = CharGrowth()
        word.sampleInto(0, 9_000, g)
        assertEquals(listOf(1f, 0f, 0f, 0f), listOf(g.scale, g.shift + 0f, g.rise, g.bloom))
        // At a quarter of 1.5 holds the first letter peaks, while the last, three staggers later, is still growing.
        word.sampleInto(0, 10_750, g)
        val peak = g.scale
        assertTrue(peak > 1.03f && g.bloom > 0f && g.shift < 0f)
        word.sampleInto(3, 10_750, g)
        assertTrue(g.scale in 1f..peak && g.shift > 0f)
        word.sampleInto(0, 10_800, g)
        assertEquals(peak, g.scale)
        // Rested, each letter is back to its size, risen, without glow.
        assertEquals(10_000 + (2_000 * (1.5f + 3 * 0.09f)).toLong(), word.restsAtMs)
        word.sampleInto(3, word.restsAtMs, g)
        assertEquals(listOf(1f, 0f, 1f, 0f), listOf(g.scale, g.shift + 0f, g.rise, g.bloom))
        val short = GrowingWord(1, LyricWord("la ", 0, 300))
        short.sampleInto(0, 112, g)
        assertTrue(g.scale < 1.06f)
    }
}
