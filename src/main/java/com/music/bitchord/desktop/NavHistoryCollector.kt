package com.music.bitchord.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Pushes the just-left screen onto the back stack whenever the current screen changes.
 * Programmatic restores are flagged via [navRestoring] so they are not re-pushed.
 * The history keeps at most 50 entries, dropping the oldest first.
 */
internal class NavHistoryCollector(
    private val last: Ref.ObjectRef<DesktopNavEntry?>,
    private val navRestoring: BooleanArray,
    private val navHistory: SnapshotStateList<DesktopNavEntry>,
) : FlowCollector<DesktopNavEntry> {
    override suspend fun emit(now: DesktopNavEntry) {
        val prev = last.element
        // The first screen only seeds `last`, and re-emissions with the same key push nothing.
        if (prev != null && prev.key != now.key) {
            // A restore flag is consumed by exactly one screen change, then cleared.
            if (navRestoring[0]) {
                navRestoring[0] = false // a back/forward restore — don't re-push it
            } else {
                navHistory.add(prev)
                // At most 50 entries: the 51st add evicts the oldest.
                if (navHistory.size > 50) navHistory.removeAt(0)
            }
        }
        // Updated on every emission, restores included.
        last.element = now
    }
}
