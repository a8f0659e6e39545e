/*
 * Sorts songs whose sourceQuality is exactly "LOSSLESS" ahead of all others, and treats songs in
 * the same group as equal.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

import kotlin.comparisons.compareValues

class LosslessFirstComparator : Comparator<Song> {
    /**
     * Swapping a and b makes true sort first: with a lossless and b not, compareValues(false,
     * true) is negative.
     */
    override fun compare(a: Song, b: Song): Int =
        compareValues(b.sourceQuality == "LOSSLESS", a.sourceQuality == "LOSSLESS")
}
