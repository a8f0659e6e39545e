package com.music.bitchord.desktop

import TestStandIns
import TestStandIns.startApp
import TestStandIns.tone
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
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
        val collector = DownloadFinishedCollector(persistence, downloads)
        val songs = (1..201).map { Song("video$it", "Canción número $it", "Artista $it", "https://img.example/$it.jpg", "Álbum $it", 200) }
        songs.forEach { collector.emit(it) }
        collector.emit(songs[149])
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
            downloadSong(inProgress, downloads, song)
            assertEquals(1, DesktopDownloadQueue.items.value.count { it.song == song })
            val failed = DesktopDownloadQueue.items.first { list -> list.any { it.song == song && it.state is DesktopDownloadState.Failed } }.single()
            assertTrue("m4a.part" in (failed.state as DesktopDownloadState.Failed).message)
            assertTrue(inProgress.isEmpty())
            blocker.parentFile.deleteRecursively()
            val saved = async(start = CoroutineStart.UNDISPATCHED) { DesktopDownloadQueue.finished.first() }
            downloadSong(inProgress, downloads, song)
            assertTrue(DesktopDownloadQueue.items.value.single().sequence > failed.sequence)
            assertEquals(song, saved.await())
        }
        assertEquals(listOf("YvMIHa-2o76.m4a"), folder.list()!!.toList())
        assertEquals(emptyList(), DesktopDownloadQueue.items.value)
        // Over the ceiling, the smallest m4a there is; an unknown video has none.
        val pick = downloadStreamBlock("YvMIHa-2o76", 8, requireM4a = true)
        assertEquals("m4a", pick.downloadExtension)
        assertTrue(pick.kbps > 8)
        val unknown = assertFailsWith<IllegalStateException> { downloadStreamBlock("notAVideo01", 320, requireM4a = true) }
        assertEquals("No downloadable audio for this track", unknown.message)
    }

    @Test
    fun aStartForgetsADownloadWhoseFileIsGoneAndAKeptOnePlaysFromItsFile() = runComposeUiTest {
        // An id the stand-in does not know: only its file can play it.
        val kept = Song("keptOnDisk1", "Guardada en disco", "Ana", null)
        val gone = Song("goneFromDsk", "Borrada del disco", "Ana", null)
        tone(File(folder, "${kept.videoId}.m4a"), hz = 1500)
        startApp { DesktopPersistence().saveDownloads(listOf(gone, kept)) }
        onAllNodes(hasText("Descargas") and hasClickAction())[0].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(kept.title)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, onAllNodes(hasText(gone.title)).fetchSemanticsNodes().size)
        assertEquals(listOf(kept), DesktopPersistence().downloads())
        onAllNodes(hasText(kept.title) and hasClickAction())[0].performClick()
        val end = System.currentTimeMillis() + 15_000
        while (abs(runCatching { lastOfDevice().first }.getOrDefault(0.0) - 1500) > 30) {
            check(System.currentTimeMillis() < end) { "the file's tone never played" }
            Thread.sleep(100)
        }
    }
}
