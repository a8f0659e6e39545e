/*
 * Tests music sources added by the user against the addon server at TestStandIns.addonUrl. It
 * covers the add-source dialog, telling kinds of address and body apart in DesktopSourceFormats,
 * source order in DesktopSources and DesktopSourceRegistry, and resolving and playing songs
 * through DesktopMusicSources and DesktopPlaybackEngine. Sources and the media cache are global.
 * init clears the cache, and forget runs after each test to remove every saved source, turn
 * YouTube back on and empty the order. add saves a config and can put it ahead of YouTube.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import click
import com.music.bitchord.data.NerdStats
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopAddonSettings
import com.music.valdetec.desktop.DesktopDetectedFormat
import com.music.valdetec.desktop.DesktopSourceFormats
import com.music.valdetec.desktop.reorderTargetSlot
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Semaphore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import runApp
import search
import startApp
import eventually
import waitForText as waitFor

/** Music sources against the addon stand-in: the dialog, identifying addresses, and playing from them. */
@OptIn(ExperimentalTestApi::class)
class DesktopSourcesTest {
    /**
     * Base URL of the addon server; reading it also initialises that server's property.
     */
    private val addon = TestStandIns.addonUrl

    init {
        TestStandIns.accountUrl
        TestStandIns.innertubeUrl
        // A song kept from an earlier play would replay from the song cache, before any source.
        DesktopMediaCache.clear()
    }

    @AfterTest
    fun forget() {
        DesktopSources.configs.value.forEach { DesktopSources.remove(it.id) }
        DesktopSources.setYoutubeEnabled(true)
        DesktopSources.setOrder(emptyList())
    }

    private fun song(id: String, title: String, artist: String = "Bad Bunny") = Song(id, title, artist, null)

    /**
     * The id comes from the kind, for example ADDON gives "source-addon", so saving one kind twice
     * keeps one config. first = true saves the order as this source, then YouTube.
     */
    private fun add(kind: DesktopSourceKind, url: String, first: Boolean): DesktopSourceConfig =
        DesktopSourceConfig("source-${kind.name.lowercase()}", kind, url, "Addon de prueba").also {
            DesktopSources.save(it)
            if (first) DesktopSources.setOrder(listOf(it.id, DesktopSources.YOUTUBE))
        }

    /**
     * Blocks on a HIGH-quality resolve and throws if no source gives a stream.
     */
    private fun resolve(song: Song) = runBlocking { DesktopMusicSources.resolve(song, "HIGH").getOrThrow() }

    @Test
    fun theStandInPastedInTheDialogIsIdentifiedCheckedReorderedAndRemoved() = runApp {
        click(hasText("Ajustes"))
        onNode(hasText("Fuentes de música")).performScrollTo()
        click(hasText("Fuentes de música"))
        click(hasText("Añadir fuente"))
        // The trailing slash must still be identified as the addon.
        onAllNodes(hasSetTextAction())[0].performTextInput("$addon/")
        click(hasText("Guardar"))
        waitFor("Addon de prueba 1.0.0")
        // A new source is saved after YouTube: an empty order leaves YouTube first.
        val id = DesktopSources.configs.value.single().id
        assertEquals(listOf(DesktopSources.YOUTUBE, id), DesktopSourceRegistry.adapters.map { it.id })
        // Index 1 is the second row, the addon, so moving it earlier puts it ahead of YouTube.
        onAllNodes(hasContentDescription("Move source earlier"))[1].performClick()
        waitForIdle()
        assertEquals(listOf(id, DesktopSources.YOUTUBE), DesktopSourceRegistry.adapters.map { it.id })
        // Index 0 is now the addon's row again, so moving it later gives the order back to YouTube
        // first.
        onAllNodes(hasContentDescription("Move source later"))[0].performClick()
        waitForIdle()
        assertEquals(listOf(DesktopSources.YOUTUBE, id), DesktopSources.order())
        // Its handle dragged up past YouTube's row: first, saved and followed once the drag ends.
        onAllNodes(hasContentDescription("Arrastrar"), useUnmergedTree = true)[1].performTouchInput { down(center); repeat(10) { moveBy(Offset(0f, -15f)) }; up() }
        waitForIdle()
        assertEquals(listOf(id, DesktopSources.YOUTUBE), DesktopSourceRegistry.adapters.map { it.id })
        // The saved order is a JSON array of ids under "source_order".
        assertEquals("[\"$id\",\"youtube\"]", DesktopPersistence().string("source_order", ""))
        click(hasText("Addon de prueba"))
        click(hasText("Quitar"))
        waitForIdle()
        assertEquals(emptyList(), DesktopSources.configs.value)
        click(hasText("Listo"))
    }

    @Test
    fun identifyTellsAddonsModuleIndexesAndOtherAddressesApart() = runBlocking {
        // Each form, bare, with "/manifest.json", or another path ending in "/", identifies as an
        // addon. Its base is the URL without the trailing "/" and then without "/manifest.json":
        // "$addon/bare/" gives "$addon/bare".
        for (url in listOf(addon, "$addon/manifest.json", "$addon/bare/")) {
            val found = DesktopSourceFormats.identify(url).getOrThrow()
            assertIs<DesktopDetectedFormat.Addon>(found, url)
            assertEquals(url.removeSuffix("/").removeSuffix("/manifest.json"), found.base)
        }
        assertEquals("Addon de prueba", (DesktopSourceFormats.identify(addon).getOrThrow() as DesktopDetectedFormat.Addon).manifest.name)
        assertEquals(DesktopDetectedFormat.ModuleIndex(1, "$addon/modules.json"), DesktopSourceFormats.identify("$addon/modules.json").getOrThrow())
        // Port 1 does not answer, so this is a failed Result. An unsupported scheme, by contrast,
        // succeeds with Unsupported.
        assertTrue(DesktopSourceFormats.identify("http://127.0.0.1:1/addon").isFailure)
        assertIs<DesktopDetectedFormat.Unsupported>(DesktopSourceFormats.identify("ftp://example.com").getOrThrow())
        // The status lines the dialog shows.
        assertEquals("Addon de prueba 1.0.0", DesktopAddonSource.health(add(DesktopSourceKind.ADDON, addon, false)).getOrThrow())
        assertEquals("1 módulos", DesktopModuleSource.health(add(DesktopSourceKind.MODULE, "$addon/modules.json", false)).getOrThrow())
    }

    @Test
    fun eachDetectBranch() {
        // Casts to Unsupported, so a body that is detected as anything else fails the test with a
        // ClassCastException.
        fun reason(body: String) = (DesktopSourceFormats.detect(body) as DesktopDetectedFormat.Unsupported).reason
        assertEquals("That address did not return JSON", reason("{"))
        assertTrue("list" in reason("[1, 2]"))
        assertEquals("That module index listed no modules", reason("""{"category:music": []}"""))
        // One entry under a "category:" key counts as one module, even with a category other than
        // music.
        assertEquals(1, (DesktopSourceFormats.detect("""{"category:x": [{"id": "m", "download": "http://h/m"}]}""") as DesktopDetectedFormat.ModuleIndex).count)
        assertTrue("WiwyMusic needs search" in reason("""{"id": "a", "name": "A", "resources": ["catalog"]}"""))
        assertTrue("no addon id" in reason("""{"id": "", "resources": ["search"]}"""))
        assertEquals("That JSON lists \"songs\", which is not a format WiwyMusic reads", reason("""{"songs": [1]}"""))
        assertEquals("Unrecognised JSON — it holds a, b", reason("""{"a": 1, "b": 2}"""))
        // The second argument is the address the body came from, and with it a manifest that has
        // an id and the search resource is read as an addon.
        assertIs<DesktopDetectedFormat.Addon>(DesktopSourceFormats.detect("""{"id": "a", "version": "1", "resources": ["search"]}""", "http://h/manifest.json"))
    }

    @Test
    fun anAddonAboveYouTubeTakesOverWithFlacNamedInTheNerdStats() = runBlocking {
        val config = add(DesktopSourceKind.ADDON, addon, first = true)
        val engine = DesktopPlaybackEngine()
        try {
            val song = song("lIOdNKhiFXi", "Verano Eterno")
            engine.load(song)
            val state = withTimeout(20_000) { engine.state.first { it.isPlaying && it.streamSourceId == config.id && it.streamFormat != null } }
            // Feeds the engine state that matched into the nerd stats so their source name and
            // MIME type can be checked.
            updateNerdStats(mutableStateOf(state))
            assertEquals("Addon de prueba", NerdStats.current.value?.sourceName)
            assertEquals("audio/flac", NerdStats.current.value?.mimeType)
            // The song's kept audio is the addon's, so the next play starts from it.
            withTimeout(20_000) { while (DesktopMediaCache.cached(song, engine.audioQuality)?.sourceId != config.id) delay(100) }
            // The quick YouTube download ending after the better stream's: the better source's audio stays kept.
            DesktopMediaCache.clear()
            // Its answer is held at two gates: before its headers (so the addon's download ends first) and before its body.
            val gate = Semaphore(0)
            // Port 0 takes any free port. Each request acquires the semaphore twice, so the
            // headers and the body each wait for a release from the test.
            val held = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { gate.acquire(); it.sendResponseHeaders(200, 0); gate.acquire(); it.responseBody.use { body -> body.write(ByteArray(64)) } }
                start()
            }
            // The in-progress file of the YouTube download: video id, quality and source id, then
            // ".part".
            val youtubePart = File(DesktopMediaCache.folder, "${song.videoId}.${engine.audioQuality}.${DesktopSources.YOUTUBE}.part")
            // Starts keeping a YouTube stream from the held server; it cannot finish until both
            // gates are released.
            DesktopMediaCache.store(song, engine.audioQuality, DesktopStream("http://127.0.0.1:${held.address.port}/", sourceId = DesktopSources.YOUTUBE))
            assertEquals(config.id, DesktopMusicSources.resolve(song, engine.audioQuality).getOrThrow().sourceId)
            // The addon's download ends while the YouTube one is still held before its headers.
            withTimeout(20_000) { while (DesktopMediaCache.cached(song, engine.audioQuality)?.sourceId != config.id) delay(100) }
            gate.release()
            // After the first release the headers are sent and the YouTube part file appears.
            withTimeout(20_000) { while (!youtubePart.exists()) delay(100) }
            gate.release()
            // After the second release the 64-byte body is written and the YouTube download ends,
            // yet the kept source must stay the addon's.
            withTimeout(20_000) { while (youtubePart.exists()) delay(100) }
            assertEquals(config.id, DesktopMediaCache.cached(song, engine.audioQuality)?.sourceId)
            held.stop(0)
        } finally {
            engine.shutdown()
        }
    }

    @Test
    fun youTubeOffLeavesHomeEmptyAndTheAppPlaysFromTheAddon() = runComposeUiTest {
        // The lambda saves the addon below YouTube and then turns YouTube off, all before the app
        // starts.
        startApp { add(DesktopSourceKind.ADDON, addon, first = false); DesktopSources.setYoutubeEnabled(false) }
        waitFor("Inicio")
        // With YouTube off, home shows no "Quick picks", while search still finds songs through
        // the addon.
        assertEquals(0, onAllNodes(hasText("Quick picks")).fetchSemanticsNodes().size)
        search("bad bunny")
        click(hasText("Perreo de Cristal"))
        eventually("the addon's FLAC in the nerd stats") { NerdStats.current.value?.run { sourceName == "Addon de prueba" && mimeType == "audio/flac" } == true }
    }

    @Test
    fun aSongTheAddonLacksPlaysFromYouTube() {
        val config = add(DesktopSourceKind.ADDON, addon, first = false)
        // Below YouTube: asked only when YouTube has no stream; YouTube has this one.
        assertEquals(DesktopSources.YOUTUBE, resolve(song("OLzu6UQBGSy", "Paper Skies", "The Paper Lanterns")).sourceId)
        DesktopSources.setOrder(listOf(config.id, DesktopSources.YOUTUBE))
        // Even with the addon first, a song it lacks is played from YouTube.
        assertEquals(DesktopSources.YOUTUBE, resolve(song("YFEpPx6n1nf", "Glass Orchard", "The Paper Lanterns")).sourceId)
    }

    @Test
    fun dolbyAtmosPicksEac3OrFlacAndAModulePlays() {
        add(DesktopSourceKind.ADDON, addon, first = true)
        DesktopAddonSettings.dolbyAtmosEnabled = true
        // dolbyAtmosEnabled makes the addon return an ".eac3" URL, and the addon's "X-Addon"
        // header travels with the stream.
        resolve(song("nnal5WisCgE", "Sin Señal")).let { assertTrue(it.url.endsWith(".eac3")); assertEquals("standin", it.headers["X-Addon"]) }
        DesktopAddonSettings.dolbyAtmosEnabled = false
        // With the setting off, the same kind of song resolves to ".flac".
        assertTrue(resolve(song("AqwK8jZfALh", "Playa Fría")).url.endsWith(".flac"))
        DesktopAddonSettings.dolbyAtmosEnabled = true
        forget()
        // A module source alone ahead of YouTube must be the source the engine plays from.
        val module = add(DesktopSourceKind.MODULE, "$addon/modules.json", first = true)
        val engine = DesktopPlaybackEngine()
        try {
            engine.load(song("rZRzsGQBJg3", "Carro Azul"))
            runBlocking { withTimeout(20_000) { engine.state.first { it.isPlaying && it.streamSourceId == module.id } } }
        } finally {
            engine.shutdown()
        }
    }

    @Test
    fun reorderTargetSlotFollowsTheDraggedRowsCentre() {
        // Row 1 is 60 tall with its centre at 70. Moving it 51 puts the centre at 121, past row
        // 2's centre at 120, so it takes slot 2; 49 stops at 119. Moving it -51 gives 19, before
        // row 0's centre at 20, so slot 0. Row 0 moved 500 is clamped to the last slot, 2.
        val heights = listOf(40f, 60f, 40f)
        assertEquals(1, reorderTargetSlot(heights, 1, 0f))
        assertEquals(1, reorderTargetSlot(heights, 1, 49f))
        assertEquals(2, reorderTargetSlot(heights, 1, 51f))
        assertEquals(0, reorderTargetSlot(heights, 1, -51f))
        assertEquals(2, reorderTargetSlot(heights, 0, 500f))
    }

    @Test
    fun sourceAdapterMatchIgnoresCaseAndAccentsAndPrefersLossless() {
        val wanted = song("x", "Perreo de Cristal")
        val lossy = song("a", "perreo de cristal", "BAD BUNNY").copy(sourceQuality = "HIGH")
        val lossless = song("b", "Perreó de Cristal", "Bad Bunny").copy(sourceQuality = "LOSSLESS")
        assertEquals(lossless, SourceAdapterMatch.pick(wanted, listOf(lossy, song("c", "Perreo", "Bad Bunny"), lossless)))
        assertEquals(lossy, SourceAdapterMatch.pick(wanted, listOf(lossy)))
        assertNull(SourceAdapterMatch.pick(wanted, listOf(song("c", "Perreo de Cristal", "Karol G"))))
    }
}
