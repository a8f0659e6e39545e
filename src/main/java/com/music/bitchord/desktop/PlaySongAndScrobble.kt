/*
 * Hands playback to a chosen song: it rewrites the live queue around the song, saves the queue and
 * history, selects the song, reports it as now playing and notifies party sync.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.Song

internal suspend fun playSongAndScrobble(
    song: Song,
    persistence: DesktopPersistence,
    partySyncHolder: Array<DesktopPartySync?>,
    liveQueue: MutableState<DesktopQueue>,
    selectedSong: MutableState<Song?>,
    history: MutableState<List<Song>>
) {
    // The queue is updated before saving, so the persisted copy already reflects the handoff.
    liveQueue.value = liveQueue.value.afterHandoffTo(song.videoId)
    saveQueue(persistence, liveQueue)
    selectedSong.value = song
    // Move the song to the front of the history, keeping at most 50 entries
    history.value = (listOf(song) + history.value.filter { it.videoId != song.videoId }).take(50)
    persistence.saveHistory(history.value)
    DesktopScrobbling.updateNowPlaying(song)
    // Slot 0 may be null, and the safe call then skips the notification.
    partySyncHolder[0]?.onLocalIntent()
}
