/*
 * Draws one replay hero card from a mixed lazy list as a fixed-width credit card that opens the
 * replay overlay.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.replay.ReplayCreditCard

@Composable
internal fun LazyItemScope.ReplayHeroItem(
    items: List<Any?>,
    index: Int,
    replayHolder: String,
    replaySummary: MutableState<DesktopReplaySummary?>,
    overlays: DesktopOverlays,
) {
    // The caller must make sure the item at this index is a DesktopReplayHeroCard, or this throws
    // ClassCastException.
    val card = items[index] as DesktopReplayHeroCard
    // The onOpen handler is remembered without keys, so it keeps the first overlays instance
    // across recompositions.
    ReplayCreditCard(
        label = card.label,
        value = card.value,
        detail = card.detail,
        artworkUrl = card.artworkUrl,
        holder = replayHolder,
        memberSince = memberSince(replaySummary.value),
        onOpen = remember { SetOverlayReplay(overlays) },
        modifier = Modifier.width(300.dp),
    )
}
