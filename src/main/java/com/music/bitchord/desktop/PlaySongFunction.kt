package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.UiState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Lets playSong be handed out as a (Song, Boolean) callback, where the Boolean is the shuffle
 * flag. The engine is passed as its holder, so a later replacement is seen.
 */
internal class PlaySongFunction(
    private val homeState: MutableState<UiState<List<HomeShelf>>>,
    private val liveQueue: MutableState<DesktopQueue>,
    private val preShuffleOrder: MutableState<List<String>?>,
    private val persistence: DesktopPersistence,
    private val playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    private val partySyncHolder: Array<DesktopPartySync?>,
    private val scope: CoroutineScope,
    private val selectedSong: MutableState<Song?>,
    private val history: MutableState<List<Song>>,
) : (Song, Boolean) -> Unit {
    override operator fun invoke(song: Song, shuffle: Boolean) = playSong(
        homeState,
        liveQueue,
        preShuffleOrder,
        persistence,
        playbackEngine,
        partySyncHolder,
        scope,
        selectedSong,
        history,
        song,
        shuffle,
    )
}
