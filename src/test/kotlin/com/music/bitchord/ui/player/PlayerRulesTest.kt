/*
 * Unit checks for player rules. They cover the seek bar's scrub state, quality-tier labels from
 * stream stats, queue auto-scroll speed near the edges, a box blur and seeded mesh on small
 * synthetic bitmaps, and the canvas lookups. The scrub test relies on call order: drag, then
 * release, then clearing pendingSeek by hand. The canvas lookup test changes shared singletons,
 * DesktopSpotifyCanvas's token and DesktopPlayerSettings, and resets both in a finally block so
 * other tests start from the same state.
 */
package com.music.bitchord.ui.player

import TestStandIns
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.model.Song
import com.music.bitchord.desktop.DesktopCanvasClient
import com.music.bitchord.desktop.DesktopPlayerSettings
import com.music.valdetec.desktop.DesktopSpotifyCanvas
import com.music.valdetec.desktop.DesktopTidalCanvas
import com.music.valdetec.desktop.canvasMatches
import com.music.valdetec.ui.player.boxBlurred
import com.music.valdetec.ui.player.meshOf
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The player's rules: the scrub's pending seek, quality tiers, queue auto-scroll, imaging and the canvas lookups. */
class PlayerRulesTest {
    @Test
    fun theScrubShowsTheDraggedThenThePendingValueUntilCleared() {
        // shown(position, duration) gives a fraction of the duration. With no drag and no pending
        // seek, 30_000 / 120_000 = 0.25.
        val scrub = PlayerScrub()
        assertEquals(0.25f, scrub.shown(30_000, 120_000))
        scrub.drag(0.5f)
        assertEquals(0.5f, scrub.shown(30_000, 120_000))
        var sought = -1f
        // Release passes the dragged fraction to the callback and also keeps it as pendingSeek.
        scrub.release { sought = it }
        assertEquals(0.5f, sought)
        // Released: the seek's target shows until playback reaches it, not the old position.
        assertEquals(0.5f, scrub.shown(30_000, 120_000))
        scrub.pendingSeek = null
        // With the pending value cleared, a position past the duration is clamped: 200_000 /
        // 120_000 gives 1.
        assertEquals(1f, scrub.shown(200_000, 120_000))
        // A zero duration yields 0 instead of a division by zero.
        assertEquals(0f, scrub.shown(10, 0))
    }

    @Test
    fun qualityTiers() {
        // Defaults the rate to 44_100 and bits to 16, so that unless a case overrides them only
        // the mime type and bitrate vary.
        fun tier(mime: String, kbps: Int?, rate: Int? = 44_100, bits: Int? = 16) = qualityTier(NerdStats.Snapshot(mime, kbps, rate, 2, bits))
        assertEquals("Dolby Atmos", tier("audio/eac3-joc", 768))
        // FLAC at 96 kHz and 24 bits is Hi-Res. The same codec at the 44.1 kHz and 16-bit defaults
        // is plain Lossless, as the next case shows.
        assertEquals("Hi-Res Lossless", tier("audio/flac", 2_000, 96_000, 24))
        assertEquals("Lossless", tier("audio/flac", 900))
        assertEquals("Hi Quality", tier("audio/opus", 256))
        assertEquals("Medium Quality", tier("audio/opus", 160))
        assertEquals("Low Quality", tier("audio/mp4a-latm", 48))
        // With no bitrate known, no tier is given.
        assertNull(tier("audio/opus", null))
    }

    @Test
    fun aRowHeldNearAnEdgeScrollsTheQueueFasterTheDeeperItIs() {
        // A row at 200 gets no speed. Rows at 560 and 10 scroll toward opposite edges, since the
        // speeds have opposite signs.
        assertEquals(0f, autoScrollSpeed(200f, 56, 0, 600, 48f))
        assertTrue(autoScrollSpeed(560f, 56, 0, 600, 48f) > 0f)
        assertTrue(autoScrollSpeed(10f, 56, 0, 600, 48f) < 0f)
        assertTrue(autoScrollSpeed(540f, 56, 0, 600, 48f) > autoScrollSpeed(520f, 56, 0, 600, 48f))
        // A row held far past the edge is capped, at 900 with these arguments.
        assertEquals(900f, autoScrollSpeed(2_000f, 56, 0, 600, 48f))
    }

    /**
     * Builds an ARGB BufferedImage pixel by pixel from the lambda, then converts it to a Compose
     * bitmap.
     */
    private fun image(w: Int, h: Int, argb: (Int, Int) -> Int): ImageBitmap =
        BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { for (y in 0 until h) for (x in 0 until w) setRGB(x, y, argb(x, y)) }.toComposeImageBitmap()

    @Test
    fun theBlurSpreadsADotOverItsBoxAndTheMeshFollowsItsSeed() = runBlocking {
        // A single white pixel at the centre of an otherwise black 5×5 image.
        val dot = image(5, 5) { x, y -> if (x == 2 && y == 2) 0xFFFFFFFF.toInt() else 0xFF000000.toInt() }
        val blurred = boxBlurred(dot, 1)!!.toAwtImage()
        // The diagonal neighbour gets 0x1C in each channel. That is 28, the value from spreading
        // 255 evenly over a 3×3 box (255 / 9 ≈ 28).
        assertEquals(0xFF1C1C1C.toInt(), blurred.getRGB(1, 3))
        assertEquals(0xFF000000.toInt(), blurred.getRGB(0, 0))
        // Red rises with x and green with y. At most 29 × 8 = 232, so neither channel spills into
        // the next one.
        val art = image(30, 30) { x, y -> (0xFF shl 24) or (x * 8 shl 16) or (y * 8 shl 8) }
        // Reads the mesh image as a row-major 48×48 pixel list, with x = it % 48 and y = it / 48.
        // A smaller mesh image would make getRGB throw.
        val pixels = { seed: Int -> runBlocking { art.meshOf(seed)!!.image.toAwtImage().let { m -> IntArray(48 * 48) { m.getRGB(it % 48, it / 48) } }.toList() } }
        // The same seed gives identical pixels, and a different seed changes them.
        assertEquals(pixels(7), pixels(7))
        assertNotEquals(pixels(7), pixels(8))
    }

    @Test
    fun canvasNamesMatchLooselyAndTidalCoversNeedFiveParts() {
        // The match ignores case, accents and a parenthesised suffix on the title. One of the
        // song's comma-separated artists is enough.
        assertTrue(canvasMatches("Amor en la Bahia (Remastered)", listOf("LUIS MIGUEL"), "Amor en la Bahía", "Luis Miguel, Juan Gabriel"))
        assertFalse(canvasMatches("Amor en la Bahía", listOf("Shakira"), "Amor en la Bahía", "Luis Miguel"))
        // A title that only shares its first word does not match.
        assertFalse(canvasMatches("Amor", listOf("Luis Miguel"), "Amor en la Bahía", "Luis Miguel"))
        // An id of five dash-separated parts becomes five path segments of the video address. With
        // four parts there is no address.
        assertTrue(DesktopTidalCanvas.coverUrl("a1-b2-c3-d4-e5")!!.endsWith("/videos/a1/b2/c3/d4/e5/1280x1280.mp4"))
        assertNull(DesktopTidalCanvas.coverUrl("a1-b2-c3-d4"))
    }

    @Test
    fun spotifyComesFirstOnlyWhenPreferredAndATokenIsSaved() {
        // Read only for its effect on the canvas address. The value itself is unused.
        TestStandIns.canvasUrl
        val song = Song("mfXfKm-r5kJ", "Amor en la Bahía", "Luis Miguel", null, "Luna de Terciopelo")
        // Appends nanoTime to the video id so that no two lookups share an id.
        val lookup = { DesktopCanvasClient.lookup(song.copy(videoId = song.videoId + System.nanoTime()))?.url.orEmpty() }
        try {
            // An empty token leaves the Tidal path in use even while the Spotify canvas is
            // preferred.
            DesktopSpotifyCanvas.saveToken("")
            DesktopPlayerSettings.prioritizeSpotifyCanvas.value = true
            assertContains(lookup(), "/tidalres/videos/")
            DesktopSpotifyCanvas.saveToken("token")
            assertContains(lookup(), "/spotifycanvas/clips/mfXfKm-r5kJ.mp4")
            // With a saved token but the preference off, the Tidal result comes first again.
            DesktopPlayerSettings.prioritizeSpotifyCanvas.value = false
            assertContains(lookup(), "/tidalres/videos/")
            // A song no service has a canvas for.
            assertNull(DesktopCanvasClient.lookup(song.copy(videoId = "x", title = "Noche Lenta", albumName = "Boleros del Puerto")))
        } finally {
            // Resets both shared settings even when an assertion fails, so later tests see no
            // token and no preference.
            DesktopSpotifyCanvas.saveToken("")
            DesktopPlayerSettings.prioritizeSpotifyCanvas.value = false
        }
    }
}
