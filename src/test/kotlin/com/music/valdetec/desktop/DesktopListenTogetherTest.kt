/*
 * Tests DesktopListenTogether, a singleton with a state flow and saved keys. The other member of
 * each party is played by a PartyPeer that the test creates. Each test instance signs in as a
 * fresh user. Tests wait on the state flow through await, and after each test the party is left
 * and every peer is closed. The flows covered are create, preview, join and leave, then being put
 * out by the host leaving or by a takeover. They also cover reconnecting and resuming from the
 * persisted code, token and server, error texts, a UI run that creates a party, and the pure
 * queue-reading and error-text helpers.
 */
package com.music.valdetec.desktop

import TestStandIns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import click
import eventually
import search
import runApp
import waitForText
import com.music.bitchord.desktop.DesktopPersistence
import com.music.bitchord.desktop.WiwyAccount
import com.music.valdetec.data.listentogether.JamInvite
import com.music.valdetec.data.listentogether.PartyPlayback
import com.music.valdetec.data.listentogether.PartyQueue
import com.music.valdetec.data.listentogether.PartyTrack
import com.music.valdetec.data.listentogether.localizedPartyErrorMessage
import com.music.valdetec.data.listentogether.partyQueueIndexOf
import com.music.valdetec.data.listentogether.partyUpcomingAfter
import com.music.valdetec.desktop.DesktopListenTogether.Connection
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Listen together against the party stand-in; the other member is the test's own [PartyPeer]. */
class DesktopListenTogetherTest {
    /**
     * Every peer made through peer() is kept here so that leave() can close it after the test.
     */
    private val peers = mutableListOf<PartyPeer>()
    /**
     * Reads the same persisted keys the module saves, so the tests can check what a restart would
     * find.
     */
    private val persistence = DesktopPersistence()

    init {
        TestStandIns.partyUrl
        TestStandIns.accountUrl
        // A user of its own, so that the server's limit of two parties a minute is this test's.
        runBlocking { WiwyAccount.login("party-${UUID.randomUUID()}@wiwy.test", "secreto1", true) }
    }

    /**
     * Leaves the party first, then closes the peers.
     */
    @AfterTest
    fun leave() {
        runBlocking { DesktopListenTogether.leaveParty() }
        peers.forEach(PartyPeer::close)
    }

    private fun peer(name: String = "Otra") = PartyPeer(name).also { peers += it }

    /**
     * Keys are stored with the listen_together_ prefix. A missing key reads as an empty string.
     */
    private fun saved(key: String) = persistence.string("listen_together_$key", "")

    /**
     * Waits up to 15 seconds for the first state that passes the check. Any failure, including the
     * timeout, is rethrown as an AssertionError carrying the last state.
     */
    private fun await(what: String, check: (DesktopListenTogether.State) -> Boolean) = runBlocking {
        runCatching { withTimeout(15_000) { DesktopListenTogether.state.first(check) } }
            .getOrElse { throw AssertionError("waited for $what; state ${DesktopListenTogether.state.value}") }
    }

    /**
     * Returns the message of the PartyException that a failed result carries.
     */
    private fun failure(result: Result<*>) = (result.exceptionOrNull() as DesktopListenTogether.PartyException).message

    @Test
    fun createPreviewJoinAndLeave() = runBlocking<Unit> {
        // Creating a party saves its code, its token and the server address, which resume relies
        // on.
        val created = DesktopListenTogether.createParty("Ana", 4, autoplayEnabled = true).getOrThrow()
        await("live") { it.connection == Connection.LIVE }
        assertEquals(created.code, DesktopListenTogether.state.value.code)
        assertEquals(listOf(created.code, created.token, TestStandIns.partyUrl), listOf(saved("code"), saved("token"), saved("active_server")))
        DesktopListenTogether.leaveParty()

        val other = peer().create()
        // A query appended to the invite link still yields the party code.
        val preview = DesktopListenTogether.previewParty(JamInvite.url(other.code) + "?s=1").getOrThrow()
        assertEquals(other.code, preview.code)
        assertEquals(listOf("Otra" to true), preview.members.map { it.displayName to it.isHost })
        DesktopListenTogether.joinParty(preview.code, "Ana").getOrThrow()
        await("two members, live") { it.members.size == 2 && it.connection == Connection.LIVE }
        // Members are listed host first, then in the order they joined.
        assertEquals(listOf("Otra", "Ana"), DesktopListenTogether.state.value.members.map { it.displayName })
        DesktopListenTogether.leaveParty()
        // Leaving resets the state to its defaults and clears all three saved keys.
        assertEquals(DesktopListenTogether.State(), DesktopListenTogether.state.value)
        assertEquals(listOf("", "", ""), listOf(saved("code"), saved("token"), saved("active_server")))
        // The peer's own view of the party must drop back to one member.
        other.awaitParty("the guest gone") { it.getValue("members").jsonArray.size == 1 }
    }

    @Test
    fun theHostLeavingOrATakeoverPutsTheMemberOut() = runBlocking<Unit> {
        val host = peer("Anfitriona").create()
        DesktopListenTogether.joinParty(host.code, "Ana").getOrThrow()
        await("live") { it.connection == Connection.LIVE }
        host.leave()
        await("out of the ended party") { !it.inParty }
        // Being put out of an ended party also clears the saved token.
        assertEquals("", saved("token"))

        // The same user joins from another program: this one is kicked and may not come back for a while.
        val second = peer("Segunda").create()
        DesktopListenTogether.joinParty(second.code, "Ana").getOrThrow()
        await("live") { it.connection == Connection.LIVE && it.code == second.code }
        val session = WiwyAccount.session.value!!
        // A second peer signed in as the same user joins the same party. It is added to peers so
        // it is closed after the test.
        peers += PartyPeer("Ana en otro equipo", session.userId).join(second.code)
        await("kicked out") { !it.inParty }
        // After a takeover, even previewing that code is refused with the other-device text.
        assertTrue(failure(DesktopListenTogether.previewParty(second.code))!!.contains("otro dispositivo"))
    }

    @Test
    fun aClosedSocketReconnectsAndSavedKeysResume() = runBlocking<Unit> {
        val host = peer().create()
        val joined = DesktopListenTogether.joinParty(host.code, "Ana").getOrThrow()
        await("live") { it.connection == Connection.LIVE }
        // Cancelling the incoming channel ends the socket without leaving the party, which drives
        // the state to RECONNECTING.
        DesktopListenTogether.session!!.incoming.cancel()
        await("reconnecting") { it.connection == Connection.RECONNECTING }
        val closedAt = System.currentTimeMillis()
        await("live again") { it.connection == Connection.LIVE }
        // The first retry waits a second.
        assertTrue(System.currentTimeMillis() - closedAt in 800..5_000)

        // A new start: only the saved keys are left.
        DesktopListenTogether.socketJob!!.cancel()
        // With the socket stopped and the state reset, only the persisted keys are left for resume
        // to use.
        DesktopListenTogether._state.value = DesktopListenTogether.State()
        DesktopListenTogether.resume()
        await("resumed") { it.code == joined.code && it.connection == Connection.LIVE && it.members.size == 2 }
        // A token the server no longer knows: its socket is refused and the party left here.
        DesktopListenTogether.socketJob!!.cancel()
        // Overwrites the saved token with one the server does not know.
        persistence.saveString("listen_together_token", "ajeno")
        DesktopListenTogether.resume()
        await("refused and out") { !it.inParty }
        // A refused socket leaves the party and also clears the saved code.
        assertEquals("", saved("code"))
    }

    @Test
    fun errorsGiveTheirSpanishTexts() = runBlocking<Unit> {
        // A malformed code is refused before any lookup. A well-formed but unknown code gets the
        // not-found text.
        assertEquals("El código de la fiesta debe tener seis letras o números.", failure(DesktopListenTogether.previewParty("ab-12c")))
        assertEquals("No hay ninguna fiesta con ese código.", failure(DesktopListenTogether.previewParty("ZZZZZZ")))
        assertEquals("El tamaño de la fiesta debe estar entre 2 y 10 personas.", failure(DesktopListenTogether.createParty("Ana", 11, false)))
        // A party of size 2 is full once one more peer joins.
        val full = peer().create(size = 2)
        peer("Tercera").join(full.code)
        assertEquals("La fiesta está llena.", failure(DesktopListenTogether.joinParty(full.code, "Ana")))
        // A failed join leaves this side outside any party.
        assertTrue(!DesktopListenTogether.state.value.inParty)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theTitleBarBadgeOpensTheDialogWhereCrearShowsTheCodeAndLink() = runApp {
        search("Noche Lenta")
        // Clicks the result rather than the search field, which also holds the query text.
        click(hasText("Noche Lenta") and !hasSetTextAction())
        click(hasText("Escuchar juntos"))
        waitForText("Servidor disponible")
        // The name is typed into the first text field other than the search field.
        onAllNodes(hasSetTextAction() and !hasText("Noche Lenta"))[0].performTextInput("Ana")
        click(hasText("Crear"))
        waitUntil(timeoutMillis = 10_000) { DesktopListenTogether.state.value.connection == Connection.LIVE }
        val code = DesktopListenTogether.state.value.code!!
        waitForText(JamInvite.url(code))
        // The title bar badge shows the code and the member count.
        waitForText("Fiesta $code · 1")
        // Autoplay on, the song's radio tops the party's queue up; a song another member takes out stays out.
        val other = peer().join(code)
        // Reads the queue items from the peer's latest party snapshot, giving an empty list while
        // any part is missing.
        fun queue() = other.party.value?.getValue("queue")?.jsonObject?.getValue("items")?.jsonArray.orEmpty()
        eventually("radio songs in the party") { queue().size > 2 }
        // Drops the last item. The intent below sends the shortened queue while keeping the
        // current index, song and playing state.
        val kept = queue().dropLast(1)
        val playback = other.party.value!!.getValue("playback").jsonObject
        other.send(buildJsonObject {
            put("type", "intent"); put("queue", JsonArray(kept)); put("index", playback.getValue("queueIndex"))
            put("videoId", playback.getValue("videoId")); put("positionMs", 0); put("playing", true)
        })
        // Leaves about three seconds for autoplay to act, then checks that the removed song was
        // not put back.
        repeat(30) { Thread.sleep(100); waitForIdle() }
        assertEquals(kept.map { it.jsonObject["videoId"] }, queue().map { it.jsonObject["videoId"] })
        click(hasText("Salir"))
        // Leaving removes the badge from the title bar.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Fiesta $code", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun queueReadingRules() {
        // Indices: a0, b1, c2, b3, d4, b5. The song b appears three times.
        val tracks = listOf("a", "b", "c", "b", "d", "b").map { PartyTrack(it) }
        val queue = PartyQueue(seq = 7, index = 1, items = tracks)
        // The playback's index counts when its seq is the queue's; a stale one gives way to the queue's own.
        assertEquals(3, partyQueueIndexOf(queue, PartyPlayback(queueSeq = 7, queueIndex = 3), "b"))
        // A stale seq of 6 falls back to the queue's own index 1, which holds b.
        assertEquals(1, partyQueueIndexOf(queue, PartyPlayback(queueSeq = 6, queueIndex = 3), "b"))
        // An index that does not hold the song: the nearest one, ahead before behind.
        assertEquals(5, partyQueueIndexOf(queue, PartyPlayback(queueSeq = 7, queueIndex = 4), "b"))
        // With only five items there is no b at 5, so the one behind, at 3, is used.
        assertEquals(3, partyQueueIndexOf(queue.copy(items = tracks.take(5)), PartyPlayback(queueSeq = 7, queueIndex = 4), "b"))
        assertEquals(-1, partyQueueIndexOf(queue, PartyPlayback(), "z"))
        // Index 0 holds a, not c, so the upcoming songs follow c at index 2: b, d, b.
        assertEquals(listOf("b", "d", "b"), partyUpcomingAfter(queue, PartyPlayback(queueSeq = 7, queueIndex = 0), "c").map { it.videoId })
        assertEquals(emptyList(), partyUpcomingAfter(queue, PartyPlayback(), null))
    }

    @Test
    fun errorTextsTakeTheCodeBeforeTheStatus() {
        // The code takes precedence over the status: party_full gives the full-party text even
        // with status 500.
        assertEquals("La fiesta está llena.", localizedPartyErrorMessage("party_full", 500))
        // With no code, status 401 gives the sign-in-again text.
        assertEquals("No se pudo validar tu acceso a la fiesta. Vuelve a iniciar sesión.", localizedPartyErrorMessage(null, 401))
        assertEquals("El servidor de la fiesta tuvo un problema. Inténtalo de nuevo.", localizedPartyErrorMessage("http_503", 503))
        // With neither a code nor a status, the generic text is used.
        assertEquals("El servidor de la fiesta no pudo completar la solicitud.", localizedPartyErrorMessage(null))
    }
}
