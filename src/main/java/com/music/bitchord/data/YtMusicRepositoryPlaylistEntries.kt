package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Song

/**
 * Every entry a playlist holds, in order. Walks the playlist shelf and its
 * continuations to the end (at most ten pages) and keeps the first song seen
 * for each `setVideoId`.
 */
suspend fun YtMusicRepository.playlistEntries(browseId: String): List<Song> {
    // Insertion order keeps the playlist's order, and a repeated id keeps its first song.
    val entries = LinkedHashMap<String, Song>()
    var shelf = InnertubeParser.parsePlaylistShelf(Innertube.browse(browseId))
        ?: return emptyList()
    var pages = 1
    while (true) {
        for (song in shelf.songs) {
            val id = song.setVideoId
                ?: error("playlist entry without an id")
            entries.putIfAbsent(id, song)
        }
        val token = shelf.continuation ?: break
        // Throws instead of returning a partial list: ten pages are fetched, and needing an
        // eleventh fails.
        check(pages++ < 10) { "playlist too long to reorder" }
        shelf = InnertubeParser.parsePlaylistShelf(Innertube.browseContinuation(token))
            ?: break
    }
    return entries.values.toList()
}
