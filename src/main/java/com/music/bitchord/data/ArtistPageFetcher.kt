/*
 * Builds a complete artist page from a parsed browse response by expanding the top songs and every
 * shelf within one coroutine scope. The see-all top-songs request and each shelf's paging run
 * concurrently. Each shelf follows its continuation chain, merges only unseen video ids and keeps
 * the first see-all token it finds. Top songs are replaced only when the expanded list is
 * non-empty.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.ArtistPage
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun YtMusicRepository.fetchArtistPage(browseId: String): ArtistPage {
    val parsed =
        InnertubeParser.parseArtistPage(Innertube.browse(browseId))
    return coroutineScope {
        // Top songs and every shelf are fetched concurrently.
        val full = async {
            parsed.moreSongsSeeAllCtToken?.let { token ->
                Innertube.browse(null, continuation = token)
                    .continuationContents?.firstContainer?.let(InnertubeParser::parseSongRows)
            }
        }
        val shelves = parsed.sections.map { shelf ->
            async {
                // Keep paging until the shelf ends, deduping repeated video ids.
                val songs = shelf.songs.toMutableList()
                val seenIds = songs.map { it.videoId }.toHashSet()
                var seeAll = shelf.seeAllCtToken
                var chained = shelf.continuationToken
                while (chained != null) {
                    val more = InnertubeParser.parseSectionSongs(
                        Innertube.browse(null, continuation = chained)
                            .continuationContents?.firstContainer
                    )
                    // An empty page stops paging. Otherwise the loop ends when no returned row
                    // carries a continuation token.
                    if (more.isEmpty()) break
                    // HashSet.add returns false for an id already present, so one pass both drops
                    // repeats and records new ids.
                    songs += more.filter { seenIds.add(it.videoId) }
                    // Once a see-all token is found, later pages never replace it.
                    seeAll = seeAll ?: more.firstNotNullOfOrNull { it.seeAllCtToken }
                    chained = more.firstNotNullOfOrNull { it.continuationToken }
                }
                // The token is cleared because the shelf has now been paged to its end.
                shelf.copy(songs = songs, seeAllCtToken = seeAll, continuationToken = null)
            }
        }
        // A null or empty result falls back to the songs from the first response.
        val fullSongs = full.await()
        parsed.copy(
            songs = fullSongs?.takeIf { it.isNotEmpty() } ?: parsed.songs,
            sections = shelves.awaitAll(),
        )
    }
}
