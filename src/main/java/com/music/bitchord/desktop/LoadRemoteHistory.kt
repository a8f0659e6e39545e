/*
 * Loads remote history from DesktopSearchClient into shared Compose state, but only while the
 * HISTORY destination is showing and youtubeSignedIn is true.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopDestination

internal suspend fun loadRemoteHistory(
    destination: androidx.compose.runtime.MutableState<DesktopDestination>,
    youtubeSignedIn: androidx.compose.runtime.MutableState<Boolean>,
    remoteHistory: androidx.compose.runtime.MutableState<List<Song>>,
) {
	if (destination.value != DesktopDestination.HISTORY || !youtubeSignedIn.value) return
	// On failure the previous list stays unchanged.
	DesktopSearchClient.history().onSuccess { remoteHistory.value = it }
}
