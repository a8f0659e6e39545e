/*
 * Exercises the shared WiwyAccount object against the account server at TestStandIns.accountUrl:
 * sign-up and sign-in, form messages, saved sessions, token refresh, artist picks, premium codes
 * and presence heartbeats. WiwyAccount's session and flags persist between tests, so each test
 * starts by logging out and sets any flag it asserts on. Some tests shape the server's answers
 * through system properties: wiwymusic.standin.tokenSeconds sets how long a new token lives, and
 * wiwymusic.standin.latencyMillis delays answers.
 */
package com.music.valdetec.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.desktop.WiwyAccount
import com.music.bitchord.desktop.redeemAccess
import com.music.bitchord.desktop.verifyAccess
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.util.UUID
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WiwyAccountTest {
    /**
     * Random, so that create = true never meets an account left by an earlier run.
     */
    private val email = "user-${UUID.randomUUID()}@wiwy.test"

    @BeforeTest
    fun signedOut() = runBlocking {
        TestStandIns.accountUrl
        WiwyAccount.logout()
    }

    /**
     * login answers null on success, which the assert checks; create = true registers the address
     * first.
     */
    private suspend fun signUp() = assertNull(WiwyAccount.login(email, "secreto1", create = true))

    @Test
    fun signUpThenSignInWithPassword() = runBlocking {
        signUp()
        val created = WiwyAccount.session.value!!
        assertEquals(email, created.email)
        WiwyAccount.logout()
        assertNull(WiwyAccount.session.value)
        assertNull(WiwyAccount.login(email, "secreto1", create = false))
        assertEquals(created.userId, WiwyAccount.session.value?.userId)
        val message = mutableStateOf<String?>(null)
        submitWiwyLogin(mutableStateOf(email), mutableStateOf("otra-clave"), mutableStateOf(false), message, mutableStateOf(true))
        assertEquals("Invalid login credentials", message.value)
    }

    @Test
    fun badEmailAndShortPasswordShowTheirMessages() = runBlocking {
        val message = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        submitWiwyLogin(mutableStateOf("no-es-correo"), mutableStateOf("secreto1"), mutableStateOf(true), message, busy)
        assertEquals("Introduce un correo válido", message.value)
        assertFalse(busy.value)
        submitWiwyLogin(mutableStateOf(email), mutableStateOf("123"), mutableStateOf(true), message, busy)
        assertEquals("La contraseña debe tener al menos 6 caracteres", message.value)
        assertNull(WiwyAccount.session.value)
    }

    @Test
    fun passwordRecovery() = runBlocking {
        val message = mutableStateOf<String?>(null)
        requestWiwyPasswordRecovery(mutableStateOf(email), message, mutableStateOf(true))
        assertEquals("Revisa tu correo para recuperar la contraseña.", message.value)
        requestWiwyPasswordRecovery(mutableStateOf("x@"), message, mutableStateOf(true))
        assertEquals("Introduce tu correo válido", message.value)
    }

    @Test
    fun savedSessionIsRestoredOnTheNextStartAndLogoutForgetsIt() = runBlocking {
        signUp()
        val signedIn = WiwyAccount.session.value
        WiwyAccount.session.value = null
        WiwyAccount.initialize()
        assertEquals(signedIn, WiwyAccount.session.value)
        assertTrue(WiwyAccount.ready.value)
        WiwyAccount.logout()
        WiwyAccount.initialize()
        assertNull(WiwyAccount.session.value)
    }

    @Test
    fun tokenWithUnder90SecondsLeftIsRefreshedBeforeARequest() = runBlocking {
        System.setProperty("wiwymusic.standin.tokenSeconds", "60")
        try { signUp() } finally { System.clearProperty("wiwymusic.standin.tokenSeconds") }
        val first = WiwyAccount.session.value!!
        WiwyAccount.refresh()
        val now = WiwyAccount.session.value!!
        assertNotEquals(first.token, now.token)
        assertNotEquals(first.refresh, now.refresh)
        // The saved bytes are decoded with WiwyAccount.json and compared with the live session.
        assertEquals(now, readSavedSession(now.userId)?.let { WiwyAccount.json.decodeFromString<WiwySession>(String(it)) })
    }

    @Test
    fun answersForAUserWhoIsNoLongerSignedInAreDropped() = runBlocking {
        // Two extra accounts, "a-" and "b-" prefixed, to switch between.
        val users = listOf("a", "b").map {
            assertNull(WiwyAccount.login("$it-$email", "secreto1", create = true))
            WiwyAccount.session.value!!
        }
        System.setProperty("wiwymusic.standin.tokenSeconds", "60")
        try { signUp() } finally { System.clearProperty("wiwymusic.standin.tokenSeconds") }
        // The answers take a while, so the user changes while they are on their way.
        System.setProperty("wiwymusic.standin.latencyMillis", "300")
        // A token refresh that answers after another user signed in keeps none of its tokens.
        val refreshing = async(start = CoroutineStart.UNDISPATCHED) { runCatching { WiwyAccount.refresh() } }
        WiwyAccount.session.value = users[0]
        assertEquals("La sesión cambió. Vuelve a iniciar sesión.", refreshing.await().exceptionOrNull()?.message)
        assertEquals(users[0], WiwyAccount.session.value)
        // An access check that answers after the user changed applies nothing, nor loads that user's artists.
        WiwyAccount.artistsReady.value = false
        val checking = async(start = CoroutineStart.UNDISPATCHED) { WiwyAccount.refresh() }
        WiwyAccount.session.value = users[1]
        checking.await()
        System.clearProperty("wiwymusic.standin.latencyMillis")
        assertFalse(WiwyAccount.artistsReady.value)
    }

    @Test
    fun trialWelcomeIsAcknowledged() = runBlocking {
        signUp()
        WiwyAccount.trialWelcome.value = "2030-01-01T00:00:00Z"
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        acknowledgeTrialWelcome(error, busy)
        assertNull(WiwyAccount.trialWelcome.value)
        assertNull(error.value)
        assertFalse(busy.value)
    }

    @Test
    fun artistPicksAreKeptBetweenOneAndTenAndSaved() = runBlocking {
        signUp()
        // Eleven picks: one more than the maximum of ten.
        val picks = (1..11).map { WiwyArtist("UC$it", "Artista $it", "http://img/$it.png") }
        // Both an empty list and eleven picks are refused; three are accepted. Clearing the local
        // copies and refreshing then proves they were saved. Sets are compared because order is
        // not asserted.
        assertFailsWith<IllegalArgumentException> { WiwyAccount.saveArtists(emptyList()) }
        assertFailsWith<IllegalArgumentException> { WiwyAccount.saveArtists(picks) }
        WiwyAccount.saveArtists(picks.take(3))
        WiwyAccount.artists.value = emptyList()
        WiwyAccount.artistsReady.value = false
        WiwyAccount.refresh()
        assertEquals(picks.take(3).toSet(), WiwyAccount.artists.value.toSet())
        assertTrue(WiwyAccount.artistsReady.value)
    }

    @Test
    fun premiumPanelRefusesACodeAndStaysLocked() = runBlocking {
        signUp()
        val message = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // A made-up code is refused, and a blank code only prompts. Verifying afterwards still
        // leaves premium off and no trial welcome.
        redeemAccess(mutableStateOf("WIWY-1234"), message, busy)
        assertEquals("Código Premium inválido", message.value)
        assertFalse(busy.value)
        redeemAccess(mutableStateOf("  "), message, busy)
        assertEquals("Escribe el código Premium", message.value)
        verifyAccess(message, busy)
        assertEquals("Acceso verificado", message.value)
        assertFalse(WiwyAccount.premium.value)
        assertNull(WiwyAccount.trialWelcome.value)
    }

    @Test
    fun presenceHeartbeatRunsWhileVisibleAndSignedIn() = runBlocking {
        signUp()
        val session = WiwyAccount.session.value!!
        val visible = MutableStateFlow(true)
        val reports = MutableStateFlow(emptyList<Boolean>())
        // heartbeatMillis = 50 keeps the loop fast. The report lambda forwards to reportPresence
        // and records each active flag.
        val job = launch {
            reportDesktopActivity(WiwyAccount.session, visible, heartbeatMillis = 50, report = { s, active ->
                WiwyAccount.reportPresence(s, active)
                reports.value += active
            })
        }
        // Two true reports show the heartbeat repeats, not just fires once; polled every 10 ms.
        withTimeout(5_000) { while (reports.value.count { it } < 2) kotlinx.coroutines.delay(10) }
        assertTrue(presence(session).contains("\"app_active\":true"))
        visible.value = false
        withTimeout(5_000) { while (reports.value.lastOrNull() != false) kotlinx.coroutines.delay(10) }
        assertTrue(presence(session).contains("\"app_active\":false"))
        // Without the cancel, runBlocking would wait forever on the heartbeat child.
        job.cancel()
    }

    /**
     * Reads the user's app_presence row with the user's own bearer token; the tests check the raw
     * body text for app_active.
     */
    private suspend fun presence(s: WiwySession) = HttpClient().use {
        it.get("${TestStandIns.accountUrl}/rest/v1/app_presence?user_id=eq.${s.userId}&select=app_active") {
            header("apikey", "test"); bearerAuth(s.token)
        }.bodyAsText()
    }
}
