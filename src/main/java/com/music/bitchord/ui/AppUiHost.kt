package com.music.bitchord.ui

import androidx.compose.runtime.Composable
import com.music.valdetec.desktop.DesktopLibrarySort as LibrarySort
import com.music.valdetec.desktop.DesktopLibraryView as LibraryViewType
import kotlinx.coroutines.flow.StateFlow

/**
 * UI-facing contract for app-wide state shared across screens.
 *
 * Composables that need any of this state should call [AppUi.host] and
 * read off it directly.
 */
interface AppUiHost {
    /** Whether swiping a media row queues it to play next. */
    val swipeToPlayNext: StateFlow<Boolean>

    /** Grid-vs-list view type for home recents. */
    val homeRecentsViewType: StateFlow<LibraryViewType>
    /**
     * A StateFlow has no setter, so the recents grid-or-list choice is changed through this call
     * instead of through homeRecentsViewType.
     */
    fun setHomeRecentsViewType(value: LibraryViewType)

    /** IDs of the pinned playlists. */
    val pinnedPlaylists: StateFlow<List<String>>

    /** Sort mode for the Library tab. */
    val librarySort: StateFlow<LibrarySort>

    /** Composable member — returns the IDs of downloaded songs. */
    @Composable
    fun downloadedIds(): Set<String>
}
