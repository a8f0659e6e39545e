package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.MoodGenre

import kotlin.jvm.internal.Ref
import com.music.valdetec.desktop.DesktopDestination

/**
 * Tracks the current screen in a rolling `last` snapshot, pushing the
 * just-left screen onto the back stack. Restore paths set `navRestoring[0]`
 * so the restored screen isn't re-pushed.
 */
internal suspend fun observeNavigation(
    overlays: DesktopOverlays,
    destination: MutableState<DesktopDestination>,
    openedArtist: MutableState<DesktopArtistTarget?>,
    openedCollection: MutableState<DesktopCollection?>,
    selectedMoodGenre: MutableState<MoodGenre?>,
    libraryShowAll: MutableState<HomeShelf?>,
    navRestoring: BooleanArray,
    navHistory: SnapshotStateList<DesktopNavEntry>,
) {
    // Starts null, so the first emitted screen is recorded without pushing anything.
    val last = Ref.ObjectRef<DesktopNavEntry?>()
    // snapshotFlow re-runs this block when any state it reads changes, and emits only when the
    // result differs from the previous one. Collecting suspends until the caller's coroutine is
    // cancelled.
    snapshotFlow {
        here(overlays, destination, openedArtist, openedCollection, selectedMoodGenre, libraryShowAll)
    }.collect(NavHistoryCollector(last, navRestoring, navHistory))
}
