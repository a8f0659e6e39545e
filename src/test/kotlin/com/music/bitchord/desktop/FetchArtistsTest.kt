/*
 * Calls fetchArtists against the innertube address that TestStandIns provides. Each requested name
 * comes back in the requested order, with an id starting with UC and a thumbnail whose bytes begin
 * like a PNG file. A short term returns several artists.
 */
package com.music.bitchord.desktop

import TestStandIns
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FetchArtistsTest {
    @Test
    fun onboardingFindsEachNamedArtistWithArtworkAndSeveralForOneTerm() = runBlocking {
        TestStandIns.innertubeUrl
        val names = listOf("Luis Miguel", "Shakira", "Bad Bunny", "Juan Gabriel", "Karol G", "Maná")
        val artists = fetchArtists(names)
        assertEquals(names, artists.map { it.name })
        assertTrue(artists.all { it.artist_id.startsWith("UC") && it.thumbnail_url != null })
        // In a PNG file, bytes 1 to 3 are the ASCII letters P, N and G, right after the first
        // signature byte.
        assertEquals("PNG", String(URI(artists[0].thumbnail_url!!).toURL().readBytes(), 1, 3))
        assertTrue(fetchArtists(listOf("an")).map { it.name }.containsAll(listOf("Juan Gabriel", "Maná", "The Paper Lanterns")))
    }
}
