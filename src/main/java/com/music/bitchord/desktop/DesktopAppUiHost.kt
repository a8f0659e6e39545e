/*
 * Serves fixed or persisted values to the shared screens. The recents view type is read once from
 * DesktopPersistence when the object first loads, and written back on each change. downloaded is a
 * flow that other code sets and that downloadedIds collects during composition.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.music.bitchord.ui.AppUiHost
import com.music.valdetec.desktop.DesktopLibrarySort
import com.music.valdetec.desktop.DesktopLibraryView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app-wide state the shared screens read through AppUi. */
object DesktopAppUiHost : AppUiHost {
    /**
     * Nothing in this object writes this flow, so screens always see false.
     */
    override val swipeToPlayNext: StateFlow<Boolean> = MutableStateFlow(false)
    /** Kept across starts. */
    override val homeRecentsViewType = MutableStateFlow(
        DesktopLibraryView.entries.firstOrNull { it.name == DesktopPersistence().string("home_recents_view", "") } ?: DesktopLibraryView.GRID,
    )
    override fun setHomeRecentsViewType(value: DesktopLibraryView) {
        // The flow is updated before the save, so screens switch at once; a stored name matching
        // no entry falls back to GRID on the next start.
        homeRecentsViewType.value = value
        DesktopPersistence().saveString("home_recents_view", value.name)
    }
    override val pinnedPlaylists: StateFlow<List<String>> = MutableStateFlow(emptyList())
    override val librarySort: StateFlow<DesktopLibrarySort> = MutableStateFlow(DesktopLibrarySort.DATE_ADDED)
    val downloaded = MutableStateFlow<Set<String>>(emptySet())

    @Composable
    override fun downloadedIds(): Set<String> = downloaded.collectAsState().value
}
