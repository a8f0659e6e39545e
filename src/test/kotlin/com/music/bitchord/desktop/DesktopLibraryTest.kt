/*
 * Drives the whole app through Compose UI tests, using the shared startApp, search, click and
 * waitForText helpers and matching the app's Spanish labels. The tests cover the song context
 * menu, the library signed out and signed in, likes and unlikes reaching the account, and a
 * playlist's life from creation to deletion. A restart is done by setting the shown state passed
 * to startApp to false, waiting for idle, then setting it back to true. After a restart the
 * premium gate shows, so WiwyAccount.premium is set to true before the test goes on.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.data.YtMusicRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import click
import search
import startApp
import waitForText

/** The library's jobs in the app, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopLibraryTest {
    /**
     * Right-clicks the first node that has both the text and a click action, so a node with the
     * same text but no click action is never chosen. It waits for the text first so the lookup
     * cannot run before the results are shown.
     */
    private fun ComposeUiTest.rightClick(text: String) {
        waitForText(text)
        onAllNodes(hasText(text) and hasClickAction())[0].performMouseInput { rightClick() }
    }

    @Test
    fun aRightClickOpensTheSongMenuWhoseLikeOutlivesARestartAndWhoseShareHandsOnTheLink() = runComposeUiTest {
        val shown = mutableStateOf(true)
        startApp(shown)
        search("noche lenta")
        rightClick("Noche Lenta")
        click(hasText("Me gusta"))
        // The like counts only once the account's favourites hold the song's id. runBlocking is
        // used because the waitUntil condition cannot suspend.
        waitUntil(timeoutMillis = 10_000) { runBlocking { "hkAS1voQG6y" in WiwyAccount.favoriteIds() } }
        // Hides the app and waits for idle before showing it again; this is the restart.
        shown.value = false
        waitForIdle()
        shown.value = true
        // The gate checks again at start; the stand-in answers unpaid.
        waitForText("Activa WiwyMusic Premium")
        // Lets the test past the gate that the restart brought up.
        WiwyAccount.premium.value = true
        search("noche lenta")
        rightClick("Noche Lenta")
        // The menu now offers the unlike entry, so the like set before the restart was kept.
        waitForText("Quitar me gusta")
        // Headless, the clipboard fails: the message hands on the link.
        click(hasText("Compartir"))
        // Only the end of the message is compared, so any text before the link is allowed.
        waitUntil(timeoutMillis = 10_000) { DesktopPlayerHost.messages.value?.endsWith("https://music.youtube.com/watch?v=hkAS1voQG6y") == true }
    }

    private val bolero = TestStandIns.bolero

    /**
     * Waits up to 10 s until no node shows the text.
     */
    private fun ComposeUiTest.gone(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun signedOutTheLibraryAsksForYouTubeMusic() = runComposeUiTest {
        // No cookie is passed, so the app starts signed out.
        startApp()
        click(hasText("Biblioteca"))
        waitForText("Inicia sesión en YouTube Music")
    }

    @Test
    fun signedInTheLibraryShowsLikesShelvesWholeShelvesAndSearchAndItsLikesAreWalkedToTheEnd() = runComposeUiTest {
        // The account has the bolero likes and one playlist named "Mi lista".
        startApp(youtubeCookie = TestStandIns.youtubeAccount(bolero, playlist = "Mi lista"))
        // The sidebar lists the account's playlists.
        waitForText("Mi lista")
        click(hasText("Biblioteca"))
        waitForText("Cuando Vuelvas")
        // Eleven likes come in two pages: the walk brings the oldest past the first.
        waitUntil(timeoutMillis = 10_000) { DesktopPersistence().likedIds().containsAll(bolero) }
        // A query of "miguel" must still show this song, while "zzz" matches nothing and the empty
        // message quotes the query back. Each query starts from a cleared field.
        onNode(hasSetTextAction()).performTextInput("miguel")
        waitForText("Noche Lenta")
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("Ninguna canción coincide con «zzz»")
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasScrollToNodeAction() and hasAnyDescendant(hasSetTextAction())).performScrollToNode(hasText("Ver todo"))
        click(hasText("Ver todo"))
        // The entry disappearing shows that the whole shelf opened, and "Mi lista" is then
        // expected on it.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Ver todo")).fetchSemanticsNodes().isEmpty() }
        waitForText("Mi lista")
        // Going back returns to the library, where the liked songs shelf shows again.
        click(hasContentDescription("Volver"))
        waitForText("Canciones que te gustan")
    }

    @Test
    fun aLikeReachesYouTubeMusicAndAnUnlikeHoldsAfterTheNextSync() = runComposeUiTest {
        val shown = mutableStateOf(true)
        // The account starts with a single like, bolero[9], which is the song unliked below.
        startApp(shown, youtubeCookie = TestStandIns.youtubeAccount(listOf(bolero[9])))
        click(hasText("Biblioteca"))
        waitForText("Noche Lenta")
        rightClick("Noche Lenta")
        click(hasText("Quitar me gusta"))
        search("cuando vuelvas")
        rightClick("Cuando Vuelvas")
        click(hasText("Me gusta"))
        // The playlist browsed as "VLLM" must hold exactly bolero[10]. This shows at once that the
        // unlike of bolero[9] and the like of bolero[10] both reached the account.
        waitUntil(timeoutMillis = 10_000) { runBlocking { YtMusicRepository.browseSongs("VLLM").getOrNull()?.songs?.map { it.videoId } } == listOf(bolero[10]) }
        // Started again, the library syncs: the unliked song stays out.
        shown.value = false
        waitForIdle()
        shown.value = true
        waitForText("Activa WiwyMusic Premium")
        WiwyAccount.premium.value = true
        click(hasText("Biblioteca"))
        waitForText("Cuando Vuelvas")
        // After the restart's sync only bolero[10] is saved, so the sync did not bring back the
        // song unliked earlier.
        assertEquals(setOf(bolero[10]), DesktopPersistence().likedIds())
    }

    @Test
    fun aSongGoesIntoANewPrivatePlaylistThatIsRenamedEmptiedAndDeleted() = runComposeUiTest {
        // An account built with default arguments; the sidebar ends up empty once the playlist
        // made here is deleted.
        startApp(youtubeCookie = TestStandIns.youtubeAccount())
        // Cancel closes the dialog.
        click(hasContentDescription("Añadir a la lista"))
        waitForText("Nueva lista")
        click(hasText("Cancelar"))
        gone("Nueva lista")
        search("noche lenta")
        rightClick("Noche Lenta")
        click(hasText("Añadir a la lista"))
        click(hasText("Nueva lista"))
        // The second editable field is the dialog's name field; the first is the search field
        // already on screen.
        onAllNodes(hasSetTextAction())[1].performTextInput("Para la noche")
        click(hasText("Crear"))
        waitForText("Para la noche")
        search("cuando vuelvas")
        rightClick("Cuando Vuelvas")
        click(hasText("Añadir a la lista"))
        // The dialog's entry, not the sidebar's; then the sidebar's.
        waitForText("Nueva lista")
        onAllNodes(hasText("Para la noche") and hasClickAction()).onLast().performClick()
        gone("Nueva lista")
        // This time the sidebar entry is clicked, which opens the playlist page with both songs
        // added above.
        click(hasText("Para la noche"))
        waitForText("Cuando Vuelvas")
        waitForText("Noche Lenta")
        click(hasContentDescription("Más opciones"))
        click(hasText("Cambiar nombre"))
        // The last editable field is the rename dialog's field, so it is cleared before the new
        // name is typed.
        onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Noches")
        click(hasText("Guardar"))
        waitForText("Noches")
        // The old name must be gone everywhere, not only from the page title.
        gone("Para la noche")
        // Removes the song in the first row; Noche Lenta, added first, is the one expected to go.
        onAllNodes(hasContentDescription("Quitar de la lista"))[0].performClick()
        gone("Noche Lenta")
        click(hasContentDescription("Más opciones"))
        // The first click picks the menu entry and the second confirms the deletion.
        click(hasText("Eliminar"))
        click(hasText("Eliminar"))
        gone("Noches")
        waitForText("Tus listas aparecerán aquí")
        // Liked music, which the stand-in marks as the account's own, takes no edits.
        click(hasText("Biblioteca"))
        click(hasText("Canciones que te gustan"))
        waitForText("Lista")
        click(hasContentDescription("Más opciones"))
        waitForText("Compartir")
        // The menu opened for liked music offers sharing but no renaming.
        assertEquals(0, onAllNodes(hasText("Cambiar nombre")).fetchSemanticsNodes().size)
    }
}
