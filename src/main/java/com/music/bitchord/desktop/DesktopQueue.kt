package com.music.bitchord.desktop

import com.music.bitchord.data.model.Song

/** The play queue: its songs and the index of the one playing (-1 when none). */
data class DesktopQueue(
    val songs: List<Song> = emptyList(),
    val index: Int = -1,
) {
    /** The queue once playback has moved to [videoId]; unchanged when the song is not in it. */
    fun afterHandoffTo(videoId: String): DesktopQueue {
        val at = positionOf(videoId)
        return if (at < 0) this else copy(index = at)
    }

    /**
     * The song after [videoId]; past the end, the first one when [wrap] is set, else null.
     * Null when [videoId] is not in the queue.
     */
    fun followingFor(videoId: String, wrap: Boolean): Song? {
        val at = positionOf(videoId)
        if (at < 0) return null
        return songs.getOrNull(at + 1) ?: songs.firstOrNull()?.takeIf { wrap }
    }

    // The entry at index wins when a song is queued more than once.
    private fun positionOf(videoId: String): Int =
        if (songs.getOrNull(index)?.videoId == videoId) index else songs.indexOfFirst { it.videoId == videoId }
}
