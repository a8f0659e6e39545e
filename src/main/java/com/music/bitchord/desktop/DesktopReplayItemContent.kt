/*
 * Draws the lazy-list entry at a given index as a 300 dp wide credit card. The card's fields come
 * from that hero card, the shared holder string and the value memberSince computes from the
 * summary.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.replay.ReplayCreditCard

class DesktopReplayItemContent(private val items: List<Any?>, private val holder: String, private val summary: DesktopReplaySummary) {
    @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            // The cast throws ClassCastException if the entry is not a DesktopReplayHeroCard. An
            // out-of-range index throws IndexOutOfBoundsException.
            val card = items[index] as DesktopReplayHeroCard
            ReplayCreditCard(
                card.label,
                card.value,
                card.detail,
                card.artworkUrl,
                holder,
                memberSince(summary),
                {},
                Modifier.width(300.dp),
            )
        }
}
