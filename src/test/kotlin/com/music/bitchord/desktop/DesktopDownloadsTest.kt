/*
 * Tests downloads fetched through TestStandIns.innertubeUrl into the downloads folder under
 * TestStandIns.home. The tests cover the finished-downloads list and its persistence, the queue's
 * failure and retry path, and stream choice. They also cover the song and album menus, and what a
 * start does with saved downloads whose files are gone. The folder is wiped when the test class is
 * built and after each test, so every test starts empty. UI tests poll in real time with waitReal.
 */
package com.music.bitchord.desktop

import TestStandIns
import TestStandIns.tone
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import click
import runApp
import startApp
import waitForText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.data.model.Song
import com.music.valdetec.data.innertube.downloadStreamBlock
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Downloads from the YouTube Music stand-in into the test home's downloads folder. */
@OptIn(ExperimentalTestApi::class)
class DesktopDownloadsTest {
    /**
     * The apply block deletes the folder as the field is set up, before any test body runs.
     */
    private val folder = File(TestStandIns.home, ".wiwymusic/downloads").apply { deleteRecursively() }

    init {
        TestStandIns.innertubeUrl
    }

    @AfterTest
    fun clean() {
        folder.deleteRecursively()
    }

    @Test
    fun finishedDownloadsGoFirstOncePerIdAtMost200AndAllAreSaved() = runBlocking<Unit> {
        val persistence = DesktopPersistence()
        val downloads = mutableStateOf(emptyList<Song>())
        // Each emit adds a finished song to downloads and persistence.
        val collector = DownloadFinishedCollector(persistence, downloads)
        val songs = (1..201).map { Song("video$it", "Canción número $it", "Artista $it", "https://img.example/$it.jpg", "Álbum $it", 200) }
        // Songs are emitted in order, so songs[200] is the newest.
        songs.forEach { collector.emit(it) }
        collector.emit(songs[149])
        // Worked case: there are 201 songs with a limit of 200, so songs[0], the oldest, is
        // dropped. Re-emitting songs[149] moves it to the front without a second copy, and
        // songs[200] down to songs[1] follow it.
        assertEquals(listOf(songs[149]) + songs.drop(1).reversed().filter { it != songs[149] }, downloads.value)
        // Far more than one preferences value holds: all 200 come back.
        assertEquals(downloads.value, DesktopPersistence().downloads())
    }

    @Test
    fun aDownloadIsSavedUnderItsIdAndAFailedOneGivesItsReasonAndCanBeAskedAgain() = runBlocking<Unit> {
        val inProgress = ConcurrentHashMap.newKeySet<String>()
        val downloads = mutableStateOf(emptyList<Song>())
        val song = Song("YvMIHa-2o76", "Amor en la Bahía", "Luis Miguel", null)
        // A folder in the way of the file being written: the download fails.
        val blocker = File(folder, "${song.videoId}.m4a.part/in-the-way").apply { parentFile.mkdirs(); createNewFile() }
        withTimeout(30_000) {
            downloadSong(inProgress, downloads, song)
            // The second call comes while the first is still running and adds no second queue
            // item.
            downloadSong(inProgress, downloads, song)
            assertEquals(1, DesktopDownloadQueue.items.value.count { it.song == song })
            // Waits until the single queue item for the song has failed.
            val failed = DesktopDownloadQueue.items.first { list -> list.any { it.song == song && it.state is DesktopDownloadState.Failed } }.single()
            // The failure message names the .part file it could not write.
            assertTrue("m4a.part" in (failed.state as DesktopDownloadState.Failed).message)
            // The id is released on failure, which lets the retry below start.
            assertTrue(inProgress.isEmpty())
            blocker.parentFile.deleteRecursively()
            // UNDISPATCHED subscribes to finished before the retry starts, so the emission cannot
            // be missed.
            val saved = async(start = CoroutineStart.UNDISPATCHED) { DesktopDownloadQueue.finished.first() }
            downloadSong(inProgress, downloads, song)
            // single shows the retry replaced the failed item, and its sequence is newer.
            assertTrue(DesktopDownloadQueue.items.value.single().sequence > failed.sequence)
            assertEquals(song, saved.await())
        }
        // Only the finished file is left; the .part file is gone.
        assertEquals(listOf("YvMIHa-2o76.m4a"), folder.list()!!.toList())
        assertEquals(emptyList(), DesktopDownloadQueue.items.value)
        // Over the ceiling, the smallest m4a there is; an unknown video has none.
        val pick = downloadStreamBlock("YvMIHa-2o76", 8, requireM4a = true)
        assertEquals("m4a", pick.downloadExtension)
        assertTrue(pick.kbps > 8)
        // A video with no m4a stream fails with IllegalStateException.
        val unknown = assertFailsWith<IllegalStateException> { downloadStreamBlock("notAVideo01", 320, requireM4a = true) }
        assertEquals("No downloadable audio for this track", unknown.message)
    }

    /** Waits in real time: the test clock run ahead would bring round the gate's premium re-check. */
    private fun waitReal(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "waited for $what" }
            Thread.sleep(100)
        }
    }

    private fun ComposeUiTest.menu(song: String, entry: String) {
        // A right-click on the first clickable row with the song's title opens its menu.
        onAllNodes(hasText(song) and hasClickAction())[0].performMouseInput { rightClick() }
        click(hasText(entry))
    }

    @Test
    fun theSongMenuAndTheAlbumMenuDownloadAndTheDownloadsPageRemoves() = runApp {
        click(hasText("Buscar"))
        onNode(hasSetTextAction()).performTextInput("lun")
        click(hasText("Album • Luis Miguel • 1994"))
        waitForText("Voz de Cristal")
        menu("Amor en la Bahía", "Descargar")
        // The file is named by its video id.
        waitReal("the song's file") { File(folder, "mfXfKm-r5kJ.m4a").exists() }
        click(hasContentDescription("Más opciones"))
        // Downloading the album again includes the song already saved.
        click(hasText("Descargar todo"))
        click(hasText("Descargas"))
        // Newest first: the album in its order after the song downloaded before it.
        val album = listOf("Voz de Cristal", "Siempre Diciembre", "Luna de Terciopelo", "Amor en la Bahía")
        waitReal("the album's downloads") { DesktopPersistence().downloads().map { it.title } == album }
        waitForText("Voz de Cristal")
        // Four titles and four files: the song downloaded before was not written twice.
        assertEquals(4, folder.list()!!.count { it.endsWith(".m4a") })
        menu("Voz de Cristal", "Eliminar descarga")
        waitReal("the row to go") { onAllNodes(hasText("Voz de Cristal")).fetchSemanticsNodes().isEmpty() }
        // Removing a download drops both its persisted entry and its file.
        assertEquals(album.drop(1), DesktopPersistence().downloads().map { it.title })
        assertEquals(3, folder.list()!!.count { it.endsWith(".m4a") })
    }

    @Test
    fun aStartForgetsADownloadWhoseFileIsGoneAndAKeptOnePlaysFromItsFile() = runComposeUiTest {
        // An id the stand-in does not know: only its file can play it.
        val kept = Song("keptOnDisk1", "Guardada en disco", "Ana", null)
        // This song gets no file, so the start should forget it.
        val gone = Song("goneFromDsk", "Borrada del disco", "Ana", null)
        // Writes a 1500 Hz tone as the kept song's file.
        tone(File(folder, "${kept.videoId}.m4a"), hz = 1500)
        // Downloads are saved before the app starts, so the start sees both entries.
        startApp { DesktopPersistence().saveDownloads(listOf(gone, kept)) }
        click(hasText("Descargas"))
        waitForText(kept.title)
        assertEquals(0, onAllNodes(hasText(gone.title)).fetchSemanticsNodes().size)
        // The forgotten entry is also removed from persistence, not just hidden.
        assertEquals(listOf(kept), DesktopPersistence().downloads())
        click(hasText(kept.title))
        // Nothing has reached the device yet, so the read may fail; that is counted as 0. The
        // first value of lastOfDevice must come within 30 of the tone's 1500 Hz.
        waitReal("the file's tone") { abs(runCatching { lastOfDevice().first }.getOrDefault(0.0) - 1500) < 30 }
    }
}
