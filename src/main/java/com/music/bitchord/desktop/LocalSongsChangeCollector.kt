/*
 * Rescans local music on each change signal and replaces the whole song list with the result.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class LocalSongsChangeCollector(
    private val localSongs: MutableState<List<Song>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The scan runs on the IO dispatcher, and the state write runs back on the collector's
        // context.
        val scanned = withContext(Dispatchers.IO) {
            DesktopLocalMusic.scan()
        }
        localSongs.value = scanned
    }
}
