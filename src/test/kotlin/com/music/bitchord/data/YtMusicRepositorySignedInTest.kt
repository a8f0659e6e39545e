package com.music.bitchord.data

import TestStandIns
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.valdetec.data.innertube.StreamResolver
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/** The account jobs of the repository: each edit is read back through the repository. */
class YtMusicRepositorySignedInTest {
    private val repo = YtMusicRepository
    private val cookie = "SAPISID=${UUID.randomUUID()}; HSID=h"

    @BeforeTest
    fun signIn() {
        TestStandIns.innertubeUrl
        Innertube.cookie = cookie
    }

    @AfterTest
    fun signOut() {
        Innertube.cookie = null
    }

    @Test
    fun playlistEditsShowWhenThePlaylistIsReadBack() = runBlocking {
        val id = repo.createPlaylistFetch("Viaje", PlaylistPrivacy.PRIVATE, listOf("ra9A9sKPxZ9", "toLuCr64Cxq"))
        val added = repo.addToPlaylist(id, listOf("kmghzem9yPV", "-Er1uyZAlIa"))
        val entries = repo.playlistEntries("VL$id")
        assertEquals(listOf("ra9A9sKPxZ9", "toLuCr64Cxq", "kmghzem9yPV", "-Er1uyZAlIa"), entries.map { it.videoId })
        // The set-video id that addToPlaylist answers for an added song equals the one read back
        // for it.
        assertEquals(added["kmghzem9yPV"], entries[2].setVideoId)
        // Removal needs the pair of video id and set-video id; this drops the second song,
        // toLuCr64Cxq.
        repo.removeFromPlaylist(id, listOf(entries[1].videoId to entries[1].setVideoId!!))
        val sets = repo.playlistEntries("VL$id").map { it.setVideoId!! }
        // The remaining order ra9A9sKPxZ9, kmghzem9yPV, -Er1uyZAlIa reversed is the order checked
        // below.
        repo.reorderPlaylist(sets, sets.reversed(), id)
        repo.renamePlaylist(id, "Viaje largo")
        val page = repo.browseSongs("VL$id").getOrThrow()
        assertTrue(page.owned)
        assertEquals(listOf("-Er1uyZAlIa", "kmghzem9yPV", "ra9A9sKPxZ9"), page.songs.map { it.videoId })
        assertEquals("Viaje largo", repo.userPlaylists().single { it.playlistId == id }.title)
        repo.deletePlaylist(id)
        assertTrue(repo.userPlaylists().none { it.playlistId == id })
    }

    @Test
    fun ratingsLibraryTogglesSavesAndSubscriptionsShowInTheLibrary() = runBlocking {
        repo.rate("ra9A9sKPxZ9", LikeStatus.LIKE)
        repo.rate("toLuCr64Cxq", LikeStatus.LIKE)
        // The later dislike replaces the like, so only ra9A9sKPxZ9 is left in the liked songs read
        // below.
        repo.rate("toLuCr64Cxq", LikeStatus.DISLIKE)
        assertEquals(LikeStatus.DISLIKE, repo.songMenu("toLuCr64Cxq").likeStatus)
        val menu = repo.songMenu("kmghzem9yPV")
        assertFalse(menu.inLibrary)
        repo.setLibraryStatus(menu.libraryToken!!)
        assertTrue(repo.songMenu("kmghzem9yPV").inLibrary)
        val album = repo.releaseLibraryState("MPREb_GcFRl1SPnXN")
        assertFalse(album.saved)
        repo.setSaved(album.playlistId!!, true)
        assertTrue(repo.releaseLibraryState("MPREb_GcFRl1SPnXN").saved)
        repo.setSubscribed("UC3OMJmYxhcABm6jof8efD0n", true)
        val library = repo.libraryFetch()
        assertEquals(listOf("ra9A9sKPxZ9"), library.likedSongs.map { it.videoId })
        assertEquals(setOf("ra9A9sKPxZ9"), LikeState.liked.value)
        assertEquals(listOf("kmghzem9yPV", "toLuCr64Cxq"), library.librarySongs.map { it.videoId })
        assertEquals(mapOf("Playlists" to listOf("Liked music"), "Albums" to listOf("Luna de Terciopelo"), "Artists" to listOf("Maná")),
            library.shelves.associate { s -> s.title to s.items.map { it.title } })
    }

    @Test
    fun accountChannelsAndHistoryOfAPlayedSong() = runBlocking {
        val account = repo.account()
        assertTrue(account.name.startsWith("Listener "))
        assertEquals(account.handle, repo.accountChannels().single { it.selected }.handle)
        // Resolving a stream while signed in is what puts the song into history and recently
        // played.
        StreamResolver.resolveUncached("kmghzem9yPV")
        assertEquals("Bichota del Norte", repo.history().first().title)
        assertEquals("Bichota del Norte", repo.recentlyPlayed()!!.items.first().title)
    }

    @Test
    fun aRejectedCallIsRetriedOnceWhenASessionIsThere() = runBlocking {
        // The like gives the liked list VLLM one song to read back at the end.
        repo.rate("ra9A9sKPxZ9", LikeStatus.LIKE)
        Innertube.cookie = null
        assertTrue(repo.browseSongs("VLLM").exceptionOrNull()!!.message!!.contains("HTTP 401"))
        // The request goes out signed out and sign-in ends while it is in flight: its 401 is retried once, signed in.
        System.setProperty("wiwymusic.standin.latencyMillis", "300")
        // UNDISPATCHED runs the call at once up to its first suspension, so the request leaves
        // signed out before the cookie is set on the next line.
        val liked = async(start = CoroutineStart.UNDISPATCHED) { repo.browseSongs("VLLM") }
        Innertube.cookie = cookie
        val songs = liked.await()
        // Cleared so later calls in the run get no added delay.
        System.clearProperty("wiwymusic.standin.latencyMillis")
        assertEquals(listOf("ra9A9sKPxZ9"), songs.getOrThrow().songs.map { it.videoId })
    }
}
