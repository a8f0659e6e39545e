/*
 * Exercises the desktop app's YouTube Music accounts from start to finish. Each UI test first
 * signs a new Wiwy user in with login. It may then store Google accounts through add before any UI
 * exists, and after that it works the Settings page inside runComposeUiTest. Innertube.cookie is
 * shared global state: add sets it only long enough to read the account's identity, and signOut
 * clears it after every test. The last two tests call DesktopAccounts, WiwyAccount.session and
 * reloadHomeIfIdentityChanged directly, with no UI.
 */
package com.music.bitchord.desktop

import TestStandIns
import click
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.data.YtMusicRepository
import com.music.bitchord.data.account
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.UiState
import com.music.bitchord.data.rate
import com.music.bitchord.data.songMenu
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwyMusicRoot
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** YouTube Music accounts in the app behind the gate: browser sign-in, restore, switch, sign-out. */
@OptIn(ExperimentalTestApi::class)
class DesktopAccountsTest {
    private fun login() = runBlocking {
        // Both URL properties are read and their values dropped, so whatever their getters set up
        // is in place before the login request.
        TestStandIns.accountUrl
        TestStandIns.innertubeUrl
        // A random address makes each call a brand-new Wiwy user, so accounts stored under earlier
        // users are not visible; eachWiwyUserHasItsOwnAccounts depends on this.
        WiwyAccount.login("yt-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
        WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
    }

    /** Signs a new Wiwy user in, lets [before] store accounts, then opens Settings. */
    private fun app(before: () -> Unit = {}, test: ComposeUiTest.() -> Unit) = runComposeUiTest {
        login()
        // before runs after login, so the accounts it stores belong to the new user, and before
        // setContent, so the app finds them when it starts.
        before()
        setContent { WiwyMusicRoot(onExit = {}) }
        waitFor("Activa WiwyMusic Premium")
        // The gate's premium offer shows first for the new unpaid user; premium is set only after
        // that, which lets the app behind the gate open.
        WiwyAccount.premium.value = true
        click(hasText("Ajustes"))
        waitFor("Iniciar sesión")
        test()
    }

    @AfterTest
    fun signOut() {
        // The cookie outlives the test otherwise, and the next test would start signed in to
        // YouTube Music.
        Innertube.cookie = null
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun add(name: String): String {
        // The random address keeps the id from DesktopAccounts.idOf distinct even when two tests
        // use the same display name.
        val cookie = TestStandIns.youtubeCookie(name, "${UUID.randomUUID()}@example.com")
        Innertube.cookie = cookie
        // The account's name, email and photo are read while the new cookie is active, so they
        // describe this cookie's account.
        val account = runBlocking { YtMusicRepository.account() }
        DesktopAccounts.add(DesktopGoogleAccount(DesktopAccounts.idOf(account.name, account.email), account.name, account.email, account.photoUrl), cookie)
        // The cookie is cleared after storing, so any later sign-in has to come from
        // DesktopAccounts.
        Innertube.cookie = null
        return cookie
    }

    @Test
    fun signInOpensTheBrowserAndCancelChangesNothing() {
        // Set before app starts, so the sign-in browser the app opens runs headless.
        System.setProperty("wiwymusic.browser.headless", "true")
        app {
            click(hasText("Iniciar sesión"))
            waitFor("Completa el inicio de sesión en el navegador")
            TestStandIns.signInInBrowser("Ana Prueba", "ana-${UUID.randomUUID()}@example.com")
            waitFor("Ana Prueba")
            // The browser closes once sign-in succeeds; the second round starts only after that.
            waitUntil(timeoutMillis = 10_000) { TestStandIns.signInBrowser() == null }
            assertEquals("Ana Prueba", runBlocking { YtMusicRepository.account() }.name)

            click(hasText("Iniciar sesión"))
            waitFor("Cancelar")
            // Cancel is pressed only after the browser is up, so it interrupts a running sign-in
            // rather than one still starting.
            waitUntil(timeoutMillis = 10_000) { TestStandIns.signInBrowser() != null }
            click(hasText("Cancelar"))
            waitUntil(timeoutMillis = 10_000) { TestStandIns.signInBrowser() == null && onAllNodes(hasText("Cancelar")).fetchSemanticsNodes().isEmpty() }
            // The cancelled attempt stored nothing: one account remains, and the first one is
            // still active.
            assertEquals(1, DesktopAccounts.accounts().size)
            assertEquals("Ana Prueba", runBlocking { YtMusicRepository.account() }.name)
        }
    }

    @Test
    fun theStoredActiveAccountIsSignedInAgainByANewApp() {
        var cookie = ""
        app(before = { cookie = add("Bea Guardada") }) {
            waitFor("Bea Guardada")
            // add cleared the cookie, so the equal value here can only come from the app restoring
            // the stored active account.
            waitUntil(timeoutMillis = 10_000) { Innertube.cookie == cookie }
        }
    }

    @Test
    fun aPickedRowSwitchesAccountAndSignOutActivatesTheNext() {
        app(before = { add("Carla Uno"); add("Dani Dos") }) {
            // Rating waits for the restore, so the like lands on the account active at start, the
            // last one added.
            waitUntil(timeoutMillis = 10_000) { DesktopYouTubeAuth.isSignedIn() }
            runBlocking { YtMusicRepository.rate("ra9A9sKPxZ9", LikeStatus.LIKE) }
            click(hasText("Carla Uno"))
            waitUntil(timeoutMillis = 10_000) { runBlocking { YtMusicRepository.account() }.name == "Carla Uno" }
            // After the switch the same song reads INDIFFERENT, which shows the like belongs to
            // the other account.
            assertEquals(LikeStatus.INDIFFERENT, runBlocking { YtMusicRepository.songMenu("ra9A9sKPxZ9") }.likeStatus)
            // hasParent picks the sign-out button inside that account's row, not the one in the
            // other row.
            click(hasText("Cerrar sesión") and hasParent(hasText("Carla Uno")))
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Carla Uno")).fetchSemanticsNodes().isEmpty() }
            assertEquals("Dani Dos", runBlocking { YtMusicRepository.account() }.name)
            // The like shows again, so signing out the active account made the remaining one
            // active.
            assertEquals(LikeStatus.LIKE, runBlocking { YtMusicRepository.songMenu("ra9A9sKPxZ9") }.likeStatus)
            click(hasText("Cerrar sesión") and hasParent(hasText("Dani Dos")))
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Dani Dos")).fetchSemanticsNodes().isEmpty() }
            assertNull(Innertube.cookie)
            assertNull(DesktopAccounts.activeAccountId())
        }
    }

    @Test
    fun eachWiwyUserHasItsOwnAccounts() {
        login()
        add("Eva Propia")
        // The first user's session is kept so it can be put back after the second login.
        val first = WiwyAccount.session.value!!
        login()
        assertEquals(emptyList(), DesktopAccounts.accounts())
        // With no stored accounts, activate leaves the cookie unset.
        DesktopAccounts.activate()
        assertNull(Innertube.cookie)
        // Putting the first session back brings back its accounts, so the stored list follows the
        // session.
        WiwyAccount.session.value = first
        assertEquals(listOf("Eva Propia"), DesktopAccounts.accounts().map { it.name })
    }

    @Test
    fun homeReloadsOnlyWhenAKnownIdentityChanges() {
        // With no session and the cookie cleared by signOut, the current identity is the
        // signed-out one.
        WiwyAccount.session.value = null
        val identity = mutableStateOf<String?>(null)
        val generation = mutableStateOf(0)
        fun check() = reloadHomeIfIdentityChanged(
            identity, false, HashSet(), CoroutineScope(Dispatchers.Unconfined), mutableStateOf(UiState.Loading), generation,
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), "owner",
        )
        // A null stored identity counts as unknown: no reload, generation stays 0.
        check()
        assertEquals(0, generation.value)
        identity.value = "false/null"
        check()
        assertEquals(0, generation.value)
        // Worked case: the stored value is "true/other" and the current one is "false/null". The
        // difference raises generation from 0 to 1, and the current value is written back into
        // identity.
        identity.value = "true/other"
        check()
        assertEquals(1, generation.value)
        assertEquals("false/null", identity.value)
    }
}
