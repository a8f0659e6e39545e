package com.music.bitchord.data

import TestStandIns
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.SearchFilter
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.music.valdetec.data.innertube.StreamResolver
import com.music.valdetec.data.innertube.downloadStreamBlock
import java.net.URI
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The signed-out jobs of the repository, against the YouTube Music stand-in and its catalogue. */
class YtMusicRepositoryTest {
    private val repo = YtMusicRepository
    private val luisMiguel = "UCpTyGJMuHbEL31IeL2HPcHy"

    @BeforeTest
    fun signedOut() {
        TestStandIns.innertubeUrl
        Innertube.cookie = null
    }

    private fun titles(songs: List<Song>) = songs.map { it.title }
    private fun titlesOf(shelf: HomeShelf) = shelf.items.map { it.title }
    /**
     * Fetches a resolved stream URL and reads its whole body into memory.
     */
    private fun download(url: String) = URI(url).toURL().readBytes()

    @Test
    fun homeItsNextSliceAndQuickPicks() = runBlocking {
        val home = repo.home()
        assertEquals(listOf("Quick picks", "Albums for you", "Featured playlists", "Artists you might like"), home.shelves.map { it.title })
        assertEquals("YvMIHa-2o76", home.shelves[0].items[0].videoId)
        assertEquals("MPREb_GcFRl1SPnXN", home.shelves[1].items[0].browseId)
        // The first slice has a continuation but the second has none, so home has exactly two
        // pages.
        val more = repo.moreHome(home.continuation!!)
        assertEquals(listOf("Fresh tracks", "Latin classics"), more.shelves.map { it.title })
        assertNull(more.continuation)
        // The id passed is the first quick pick's, so the picks come back as the home shelf minus
        // its first item.
        val picks = repo.quickPicks(setOf("YvMIHa-2o76"))
        assertEquals(titlesOf(home.shelves[0]).drop(1), titles(picks))
        assertEquals("Shakira", picks[0].artist)
    }

    @Test
    fun exploreListsMoodsAndGenresAndAMoodOpensItsShelves() = runBlocking {
        val sections = repo.moodAndGenresFetch()
        assertEquals(listOf("Moods & moments" to listOf("Chill", "Party", "Focus"), "Genres" to listOf("Latin pop", "Rock en español", "Ranchera")),
            sections.map { s -> s.title to s.items.map { it.title } })
        val chill = sections[0].items[0]
        val shelves = repo.moodGenreShelvesFetch(chill.browseId, chill.params)
        assertEquals(listOf("Chill vibes", "Chill playlists"), shelves.map { it.title })
        assertEquals(listOf("Quiet Harbour", "Lantern Light", "Siempre Diciembre", "Vivir sin Prisa"), titlesOf(shelves[0]))
        assertEquals("VLPLzUjpwVhOGu5Ngyvh", shelves[1].items[0].browseId)
    }

    @Test
    fun artistFoundByNameOpensWithAllItsSongsAndShelves() = runBlocking {
        assertEquals(luisMiguel, repo.findArtistPageId("luis miguel").getOrThrow())
        // A lowercase full name finds the artist, while the partial name Luis gives null rather
        // than a failure.
        assertNull(repo.findArtistPageId("Luis").getOrThrow())
        val page = repo.artistPage(luisMiguel).getOrThrow()
        val all = listOf("Luna de Terciopelo", "Amor en la Bahía", "Siempre Diciembre", "Voz de Cristal", "Boleros del Puerto",
            "Tu Nombre en la Arena", "Noche Lenta", "Cuando Vuelvas", "Sol de Agosto")
        assertEquals(all, titles(page.songs))
        assertEquals(listOf("Albums", "Singles", "Videos"), page.sections.map { it.title })
        assertEquals(listOf("Luna de Terciopelo", "Boleros del Puerto"), page.sections[0].songs.map { it.item.title })
        // fullSongsOf gives the same nine titles as the page's own song list.
        assertEquals(all, repo.fullSongsOf(page)?.let(::titles))
        // A shelf with no items and only the section's more-link, so fullShelf has to fetch the
        // singles through moreBrowseId and moreParams.
        val singles = page.sections[1].let { HomeShelf(it.title, emptyList(), moreBrowseId = it.moreBrowseId, moreParams = it.moreParams) }
        assertEquals(listOf("Sol de Agosto"), titlesOf(repo.fullShelf(singles)))
    }

    @Test
    fun albumListsItsTracksAndAPlaylistsSecondPageContinuesTheFirst() = runBlocking {
        val album = repo.browseSongs("MPREb_GcFRl1SPnXN").getOrThrow()
        assertEquals(listOf("Luna de Terciopelo", "Amor en la Bahía", "Siempre Diciembre", "Voz de Cristal"), titles(album.songs))
        assertTrue(album.songs.all { it.artist == "Luis Miguel" && it.albumName == "Luna de Terciopelo" })
        val first = repo.browseSongs("VLPL6W8zNIQt3uL4FFQK").getOrThrow()
        assertFalse(first.owned)
        val second = repo.moreSongs(first.continuation!!)
        assertNull(second.continuation)
        // The first page holds 10 songs and the second the other 4, 14 in all, in order and
        // without overlap.
        assertEquals(10, first.songs.size)
        assertEquals(listOf("YvMIHa-2o76", "mfXfKm-r5kJ", "1VrT_1FJors", "6ILi8IHn5kx", "yy-KV5zjR3j", "twdTKWTddB_", "ad6-wJ9kFZJ",
            "qgmRB9H_iMb", "lk777PZnK8C", "hkAS1voQG6y", "zyN9zHYIa4U", "Tgsu8PO_799", "6J5ixaaJLSh", "_5zmS1swoPq"),
            (first.songs + second.songs).map { it.videoId })
    }

    @Test
    fun searchFindsATitleUnderItsOwnFilterAndItsNextPageHasNewRows() = runBlocking {
        val title = "Caderas de Viento"
        val song = (repo.search(title, SearchFilter.SONGS).getOrThrow().first() as SearchResult.Track).song
        assertEquals(listOf("ra9A9sKPxZ9", "Shakira", title), listOf(song.videoId, song.artist, song.albumName))
        val video = (repo.search(title, SearchFilter.VIDEOS).getOrThrow().single() as SearchResult.Track).song
        assertEquals("$title (Video Oficial)" to null, video.title to video.albumName)
        assertTrue(repo.search(title, SearchFilter.ARTISTS).getOrThrow().isEmpty())
        val artist = (repo.search("Shakira", SearchFilter.ARTISTS).getOrThrow().single() as SearchResult.Browse).item
        assertEquals("UCDmLhuVtcqcYezdZ-tDDj8h" to BrowseType.ARTIST, artist.browseId to artist.type)
        val first = repo.searchPage("a", SearchFilter.SONGS)
        val next = repo.searchContinuation(first.continuation!!, SearchFilter.SONGS)
        assertEquals(10, first.rows.size)
        // in compares rows by equality, so no row of the first page may come back on the next.
        assertTrue(next.rows.isNotEmpty() && next.rows.none { it in first.rows })
        // A query that matches nothing gives an empty page with no continuation instead of an
        // error.
        assertEquals(YtMusicRepository.SearchPage(emptyList(), null), repo.searchPage("zzqx", SearchFilter.SONGS))
    }

    @Test
    fun suggestionsAndTypeaheadForWhatIsTyped() = runBlocking {
        // The suggestions include titles where ma appears inside a word, not only at the start,
        // and keep a fixed order that is not alphabetical.
        assertEquals(listOf("Maná", "Marea Alta", "Mapa sin Norte", "Pies Descalzos al Mar", "Tusa de Mañana", "Rock y Marea"), repo.searchSuggestions("ma"))
        val rows = repo.searchTypeahead("ma").rows
        // Typeahead puts a browse row for an artist first and also carries song rows.
        assertEquals("UC3OMJmYxhcABm6jof8efD0n", (rows[0] as SearchResult.Browse).item.browseId)
        assertTrue(rows.any { it is SearchResult.Track && it.song.videoId == "s1Pawtn3LG8" })
    }

    @Test
    fun radioStartsWithTheSongAndItsMenuLeadsToArtistAndAlbum() = runBlocking {
        val queue = repo.radio("ra9A9sKPxZ9")
        assertEquals(listOf("Caderas de Viento", "Pies Descalzos al Mar", "Lobos de Papel", "Mapa sin Norte"), titles(queue.take(4)))
        // The first radio song is the seed itself, with album and duration filled in.
        assertEquals(Triple("Shakira", "Caderas de Viento", 195), queue[0].let { Triple(it.artist, it.albumName, it.durationSeconds) })
        assertEquals(queue[0], repo.trackLinks("ra9A9sKPxZ9"))
        val menu = repo.songMenu("ra9A9sKPxZ9")
        assertEquals("UCDmLhuVtcqcYezdZ-tDDj8h" to "MPREb_Ys5suKcNd8Z", menu.artistBrowseId to menu.albumBrowseId)
        assertTrue(assertFailsWith<IllegalStateException> { repo.radio("zzzzzzzzzzz") }.message!!.contains("HTTP 404"))
    }

    @Test
    fun resolvedStreamsDownloadRealAudio() = runBlocking {
        val wav = download(StreamResolver.resolveUncached("ra9A9sKPxZ9").url)
        // A WAV file starts with RIFF at bytes 0–3 and WAVE at bytes 8–11.
        assertEquals("RIFF" to "WAVE", String(wav, 0, 4) to String(wav, 8, 4))
        val m4a = downloadStreamBlock("ra9A9sKPxZ9", 160, requireM4a = true)
        // The chosen m4a stream stays at or under the requested 160 kbps.
        assertTrue(m4a.downloadExtension == "m4a" && m4a.kbps <= 160)
        // An MP4 file names its ftyp box at bytes 4–7.
        assertEquals("ftyp", String(download(m4a.url), 4, 4))
        // An unknown video's player answer has no streamingData: extraction is tried and reports why.
        assertEquals("Content not available: Video unavailable",
            assertFailsWith<IllegalStateException> { StreamResolver.resolveUncached("zzzzzzzzzzz") }.message)
    }
}
