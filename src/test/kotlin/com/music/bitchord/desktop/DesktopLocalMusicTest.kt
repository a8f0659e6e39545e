/*
 * Checks local music end to end. TestStandIns.tone writes audio files into a Music folder under
 * the test home, and DesktopLocalMusic.scan must read back their tags, length, path and dates.
 * sortedForDesktopLibrary must order songs as each DesktopLibrarySort asks, and the running app
 * must list, group and play those files and follow files added or deleted while it runs. The
 * folder is deleted when each test instance is built and again after each test, so every test
 * starts without leftover files.
 */
package com.music.bitchord.desktop

import TestStandIns
import TestStandIns.tone
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.data.model.Song
import com.music.valdetec.desktop.DesktopLibrarySort
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import startApp
import waitForText

/** The Music folder of the test home: files made by ffmpeg, read back through the scan and the app. */
@OptIn(ExperimentalTestApi::class)
class DesktopLocalMusicTest {
    /**
     * Deleting here, at construction, clears files a failed earlier run may have left.
     */
    private val music = File(TestStandIns.home, "Music").apply { deleteRecursively() }

    @AfterTest
    fun clean() {
        music.deleteRecursively()
    }

    @Test
    fun scanReadsFormatAndStreamTagsTheFileNameAndTheDates() = runBlocking<Unit> {
        tone(File(music, "a.mp3"), tags = arrayOf("title" to "Mp3 Song", "artist" to "Ana", "album" to "Uno"))
        // Tag keys in other cases ("TITLE", "Artist") must still be read.
        tone(File(music, "b.flac"), tags = arrayOf("TITLE" to "Flac Song", "Artist" to "Ana", "album" to "Dos"))
        // A file in a subfolder, with a length of 3 s instead of the 5 s the other files are
        // asserted to have.
        tone(File(music, "sub/c.m4a"), seconds = 3, tags = arrayOf("title" to "M4a Song", "artist" to "Bea"))
        tone(File(music, "d.opus"), tags = arrayOf("title" to "Opus Song", "artist" to "Bea", "album" to "Tres"))
        val untagged = tone(File(music, "sin etiquetas.wav"))
        // Not audio, and it is expected to be absent from the scan below.
        File(music, "notes.txt").writeText("not music")
        // Sets the modified time to 1,600,000,000,000 ms, which the scan must report as
        // 1,600,000,000 seconds.
        Files.setLastModifiedTime(untagged.toPath(), FileTime.fromMillis(1_600_000_000_000))
        // Keyed by file name, because each song's videoId is its file's absolute path, as checked
        // below.
        val songs = DesktopLocalMusic.scan().associateBy { File(it.videoId).name }
        assertEquals(setOf("a.mp3", "b.flac", "c.m4a", "d.opus", "sin etiquetas.wav"), songs.keys)
        assertEquals(listOf("Mp3 Song", "Ana", "Uno", 5), songs.getValue("a.mp3").let { listOf(it.title, it.artist, it.albumName, it.durationSeconds) })
        assertEquals(listOf("Flac Song", "Ana", "Dos"), songs.getValue("b.flac").let { listOf(it.title, it.artist, it.albumName) })
        assertEquals(listOf("M4a Song", "Bea", 3), songs.getValue("c.m4a").let { listOf(it.title, it.artist, it.durationSeconds) })
        // Ogg and Opus keep their tags on the stream.
        assertEquals(listOf("Opus Song", "Bea", "Tres"), songs.getValue("d.opus").let { listOf(it.title, it.artist, it.albumName) })
        val plain = songs.getValue("sin etiquetas.wav")
        // With no tags the title falls back to the file name without its extension.
        assertEquals("sin etiquetas", plain.title)
        assertEquals(untagged.absolutePath, plain.videoId)
        assertEquals(1_600_000_000L, plain.localDateModifiedSeconds)
        // The creation time is read from the file system and cut to whole seconds in the same way
        // the scan is expected to.
        val created = Files.readAttributes(untagged.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000
        assertEquals(created, plain.localDateAddedSeconds)
        // The song's file is its saved file: it plays as a local stream.
        assertEquals(untagged.toPath(), DesktopDownloadManager.savedFile(plain))
    }

    @Test
    fun theLibraryOrdersPutUndatedSongsLastAndBreakTiesByTitleIgnoringCase() {
        // b and a share an added time of 2 but differ in modified time (1 and 3); c has no dates.
        val b = Song("1", "b", "", null, localDateAddedSeconds = 2, localDateModifiedSeconds = 1)
        val a = Song("2", "A", "", null, localDateAddedSeconds = 2, localDateModifiedSeconds = 3)
        val c = Song("3", "c", "", null)
        val songs = listOf(c, b, a)
        // Title order gives A, b, c ascending and the reverse descending.
        assertEquals(listOf(a, b, c), songs.sortedForDesktopLibrary(DesktopLibrarySort.TITLE_ASC))
        assertEquals(listOf(c, b, a), songs.sortedForDesktopLibrary(DesktopLibrarySort.TITLE_DESC))
        // By date added, a and b tie at 2, so the title puts A before b, and c has no date so it
        // comes last.
        assertEquals(listOf(a, b, c), songs.sortedForDesktopLibrary(DesktopLibrarySort.DATE_ADDED))
        // By date modified, a (3) comes before b (1), newest first, and the undated c comes last,
        // whatever the input order.
        assertEquals(listOf(a, b, c), listOf(c, a, b).sortedForDesktopLibrary(DesktopLibrarySort.DATE_MODIFIED))
    }

    @Test
    fun theLocalMusicPageListsGroupsPlaysAndFollowsTheFolder() = runComposeUiTest {
        // This file's tone is 1,500 Hz, which is the value the playback check below looks for.
        tone(File(music, "uno.mp3"), hz = 1500, tags = arrayOf("title" to "Canción Uno", "artist" to "Ana"))
        tone(File(music, "discos/dos.flac"), tags = arrayOf("title" to "Canción Dos", "artist" to "Ana"))
        tone(File(music, "tres.opus"), tags = arrayOf("title" to "Canción Tres", "artist" to "Bea"))
        startApp()
        waitForText("Quick picks")
        fun waitFor(text: String, shown: Boolean = true) =
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown }
        onAllNodes(hasText("Música local") and hasClickAction())[0].performClick()
        // Bea has one song, which is why her group reads "1 songs".
        listOf("Canción Uno", "Canción Dos", "Canción Tres", "Bea", "1 songs").forEach { waitFor(it) }
        // Clicks Ana's group: the clickable node that shows both her name and "2 songs".
        onAllNodes(hasText("2 songs") and hasText("Ana") and hasClickAction())[0].performClick()
        // Bea's song leaving the list shows the page is filtered to Ana.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Canción Tres")).fetchSemanticsNodes().isEmpty() }
        waitFor("Canción Dos")
        onAllNodes(hasText("Canción Uno") and hasClickAction())[0].performClick()
        // The file's tone reaches the device: no stand-in song is that high.
        val end = System.currentTimeMillis() + 15_000
        // Polls the first value of lastOfDevice() until it is within 30 of 1,500. A failed read
        // counts as 0.0, so the loop keeps waiting, and the check fails the test after 15 s.
        while (abs(runCatching { lastOfDevice().first }.getOrDefault(0.0) - 1500) > 30) {
            check(System.currentTimeMillis() < end) { "the file's tone never played" }
            Thread.sleep(100)
        }
        // Files copied in and deleted while the app runs.
        onAllNodes(hasText("Música local") and hasClickAction())[0].performClick()
        // The new subfolder is made first, then the file is written into it after half a second.
        tone(File(music, "nuevas/cuatro.m4a").also { it.parentFile.mkdirs(); Thread.sleep(500) }, tags = arrayOf("title" to "Canción Cuatro", "artist" to "Bea"))
        waitFor("Canción Cuatro")
        // Deleting the file while the app runs must remove its song from the page.
        File(music, "tres.opus").delete()
        waitFor("Canción Tres", shown = false)
    }
}
