/*
 * Builds one home shelf of up to 12 songs for a single artist. It takes songs from the artist's
 * page when there are any, and otherwise from a song search on the artist's name. The shelf links
 * back to the artist through its id.
 */
package com.music.bitchord.desktop

import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.ShelfItem
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.WiwyArtist

internal class ArtistShelfFetch(
    private val artist: WiwyArtist,
) {
    suspend operator fun invoke(): HomeShelf {
        // getOrNull turns a failed artist-page lookup into null, so a failure and an empty song
        // list both lead to the search fallback.
        val page = YtMusicRepository.artistPage(artist.artist_id).getOrNull()
        // Fall back to a song search filtered by artist name when the artist page has no songs.
        val songs = page?.songs?.takeIf { it.isNotEmpty() }
            ?: YtMusicRepository.search(artist.name, SearchFilter.SONGS)
                .getOrNull()
                ?.mapNotNull {
                    // Only track and top-track results carry a song; every other result kind is
                    // dropped here.
                    when (it) {
                        is SearchResult.Track -> it.song
                        is SearchResult.TopTrack -> it.song
                        else -> null
                    }
                }
                ?.filter { it.artist.contains(artist.name, ignoreCase = true) }
                .orEmpty()
        // Caps the shelf at 12 items, so 20 matched songs give 12 items. If both lookups fail, the
        // shelf is still returned with an empty item list.
        val items = songs.take(12).map { song ->
            ShelfItem(
                song.title,
                song.artist,
                song.thumbnailUrl,
                song.videoId,
                null,
            )
        }
        return HomeShelf(
            title = "Porque te gusta ${artist.name}",
            items = items,
            subtitle = "Tus artistas favoritos",
            browseId = artist.artist_id,
        )
    }
}
