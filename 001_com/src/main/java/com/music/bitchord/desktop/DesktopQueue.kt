package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song
import kotlinx.serialization.Serializable

/** The play queue and the position of the current song in it. */
@Serializable
data class DesktopQueue(val songs: List<Song> = emptyList(), val index: Int = -1) {
    /** The same queue with [videoId] as the current song; a song not in it leaves the queue as it is. */
    fun afterHandoffTo(videoId: String): DesktopQueue {
        if (songs.getOrNull(index)?.videoId == videoId) return this
        val at = songs.indexOfFirst { it.videoId == videoId }
        return if (at >= 0) copy(index = at) else this
    }
}
