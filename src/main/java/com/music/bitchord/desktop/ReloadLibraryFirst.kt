/*
 * Packages the library state and session revision so reloadLibrary can be passed around as a
 * no-argument callback.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState

import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.UiState

/**
 * The holders are shared references, so anything reloadLibrary writes to them reaches the caller's
 * state.
 */
internal class ReloadLibraryFirst(
    private val libraryState: MutableState<UiState<LibraryPage>>,
    private val sessionRevision: MutableState<Int>,
) : () -> Unit {
    /** Only forwards the held state to reloadLibrary. */
    override fun invoke() = reloadLibrary(libraryState = libraryState, sessionRevision = sessionRevision)
}
