package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import click
import runApp
import waitForText
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.model.durationMillis
import com.music.valdetec.desktop.logoutSession
import java.net.URI
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.servers.ScrobbleStandInUsers

/** Last.fm and ListenBrainz against their stand-in, for a new Wiwy user each test. */
class DesktopScrobblingTest {
    private val id = UUID.randomUUID().toString().take(8)
    private val lastfmUser = "fm-$id"
    private val listenBrainzUser = "lb-$id"
    private var now = 0L

    @BeforeTest
    fun signIn() = runBlocking {
        TestStandIns.accountUrl
        TestStandIns.scrobbleUrl
        ScrobbleStandInUsers.lastfm[lastfmUser] = "clave-fm"
        ScrobbleStandInUsers.listenBrainz["token-$id"] = listenBrainzUser
        WiwyAccount.login("scrobble-$id@wiwy.test", "secreto1", true)
        DesktopScrobbling.clock = { now }
        DesktopScrobbling.onPlaybackStateChanged(null)
    }

    @AfterTest
    fun signOut() = runBlocking { logoutSession() }

    private fun connect() {
        val dismissed = mutableStateOf(false)
        desktopLastfmLoginDialogSubmit(CoroutineScope(Dispatchers.Default), mutableStateOf(false), mutableStateOf(lastfmUser),
            mutableStateOf("clave-fm"), mutableStateOf(""), { dismissed.value = true })
        await("signed in to Last.fm") { dismissed.value }
        DesktopScrobbleSettings.setListenBrainzToken(" token-$id ")
    }

    private fun get(path: String): JsonObject = Json.parseToJsonElement(URI(TestStandIns.scrobbleUrl + path).toURL().readText()).jsonObject

    /** Last.fm's recent tracks of the user: (artist, title, now playing). */
    private fun lastfmTracks() = get("/2.0/?method=user.getRecentTracks&user=$lastfmUser&api_key=YOUR_LASTFM_API_KEY&format=json")
        .getValue("recenttracks").jsonObject.getValue("track").jsonArray.map { it.jsonObject }
        .map { Triple(it["artist"]!!.jsonObject["#text"]!!.jsonPrimitive.content, it["name"]!!.jsonPrimitive.content, "@attr" in it) }

    /** ListenBrainz's listens (or what plays now) of the user: (artist, title). */
    private fun listens(kind: String = "listens") = get("/1/user/$listenBrainzUser/$kind").getValue("payload").jsonObject.getValue("listens").jsonArray
        .map { it.jsonObject.getValue("track_metadata").jsonObject }
        .map { it["artist_name"]!!.jsonPrimitive.content to it["track_name"]!!.jsonPrimitive.content }

    private fun await(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("waited for $what")
            Thread.sleep(50)
        }
    }

    private fun feed(song: Song, playing: Boolean, ended: Boolean = false, seeks: Int = 0, afterSeconds: Int = 0) {
        now += afterSeconds * 1000L
        DesktopScrobbling.onPlaybackStateChanged(DesktopPlaybackState(song, playing, ended = ended, seeks = seeks, durationMs = song.durationMillis()))
    }

    /** Plays [song] from its start for [seconds], then it ends. */
    private fun playThrough(song: Song, seconds: Int) {
        feed(song, true)
        feed(song, false, ended = true, afterSeconds = seconds)
    }

    private fun song(title: String, seconds: Int, artist: String = "Shakira") = Song("v-$title", title, artist, null, "Álbum", seconds)

    @Test
    fun lastfmSignInKeepsTheAccountOrShowsLastfmsMessage() {
        val error = mutableStateOf("")
        val dismissed = mutableStateOf(false)
        fun submit(user: String, password: String) = desktopLastfmLoginDialogSubmit(
            CoroutineScope(Dispatchers.Default), mutableStateOf(false), mutableStateOf(user), mutableStateOf(password), error, { dismissed.value = true },
        )
        submit(lastfmUser, " ")
        assertEquals("Escribe tu usuario y tu contraseña de Last.fm", error.value)
        submit(lastfmUser, "otra")
        await("Last.fm's message") { error.value.isNotEmpty() && error.value != "Escribe tu usuario y tu contraseña de Last.fm" }
        assertEquals("Authentication Failed - Invalid username or password", error.value)
        assertFalse(dismissed.value)
        submit(" $lastfmUser ", "clave-fm")
        await("dialog closed") { dismissed.value }
        assertEquals(lastfmUser, DesktopScrobbleSettings.lastfmName.value)
    }

    @Test
    fun aSongStartedInTheAppIsNowPlayingAtBoth() {
        connect()
        val first = song("Primera", 200)
        val second = song("Segunda", 200)
        val liveQueue = mutableStateOf(DesktopQueue(listOf(first, second), 0))
        fun start(index: Int) = valdeTecDesktopAppPlayQueueIndex(liveQueue, DesktopPersistence(), Ref.ObjectRef(), CoroutineScope(Dispatchers.Default),
            mutableStateOf(null), mutableStateOf(emptyList()), index)
        start(0)
        await("now playing at both") { lastfmTracks() == listOf(Triple("Shakira", "Primera", true)) && listens("playing-now") == listOf("Shakira" to "Primera") }
        DesktopScrobbleSettings.setLastfmNowPlaying(false)
        start(1)
        await("ListenBrainz told") { listens("playing-now") == listOf("Shakira" to "Segunda") }
        Thread.sleep(300)
        assertEquals(listOf(Triple("Shakira", "Primera", true)), lastfmTracks())
    }

    @Test
    fun aPlayPastTheRuleIsScrobbledOnceAtEach() {
        connect()
        DesktopScrobbleSettings.setLastfmPrimaryArtistOnly(true)
        DesktopScrobbleSettings.setListenBrainzPrimaryArtistOnly(true)
        playThrough(song("Juntos", 100, "Shakira, Bizarrap & Ozuna feat. Anuel"), 60)
        await("scrobbled at both") { lastfmTracks().size == 1 && listens().size == 1 }
        assertEquals(listOf(Triple("Shakira", "Juntos", false)), lastfmTracks())
        assertEquals(listOf("Shakira" to "Juntos"), listens())
        DesktopScrobbleSettings.setLastfmScrobble(false)
        playThrough(song("Sola", 100), 60)
        await("listened at ListenBrainz") { listens().size == 2 }
        Thread.sleep(300)
        assertEquals(1, lastfmTracks().size)
    }

    @Test
    fun theRuleCountsOnlyPlayedTimeOncePerPlay() {
        DesktopScrobbleSettings.setListenBrainzToken("token-$id")
        // 30 s long or less: never.
        playThrough(song("Corta", 30), 30)
        // Half the song: paused time does not count, and once is enough.
        val half = song("Mitad", 100)
        feed(half, true)
        feed(half, false, afterSeconds = 40)
        feed(half, true, afterSeconds = 100)
        feed(half, false, afterSeconds = 9)
        feed(half, true, afterSeconds = 100)
        feed(half, false, ended = true, afterSeconds = 1)
        feed(half, false, ended = true, afterSeconds = 5)
        // Past 4 minutes of a long song; what a seek skips does not count.
        val long = song("Larga", 900)
        feed(long, true)
        feed(long, true, seeks = 1, afterSeconds = 100)
        feed(long, false, seeks = 1, afterSeconds = 139)
        feed(long, true, seeks = 1)
        feed(long, true, seeks = 2, afterSeconds = 1)
        // A replay of a song that ended counts again.
        playThrough(half, 50)
        playThrough(half, 50)
        feed(song("Otra", 200), true)
        await("four listens") { listens().size >= 4 }
        Thread.sleep(300)
        assertEquals(listOf("Larga", "Mitad", "Mitad", "Mitad"), listens().map { it.second }.sorted())
    }

    @Test
    fun settingsBelongToTheWiwyUser() = runBlocking {
        val email = WiwyAccount.session.value!!.email
        DesktopScrobbleSettings.setListenBrainzToken("token-$id")
        DesktopScrobbleSettings.setLastfmScrobble(false)
        DesktopDiscordSettings.setActivityName("Mi música")
        logoutSession()
        assertEquals("", DesktopScrobbleSettings.listenBrainzToken.value)
        assertTrue(DesktopScrobbleSettings.lastfmScrobble.value)
        assertEquals("WiwyMusic", DesktopDiscordSettings.activityName.value)
        WiwyAccount.login(email, "secreto1", false)
        assertEquals("token-$id", DesktopScrobbleSettings.listenBrainzToken.value)
        assertFalse(DesktopScrobbleSettings.lastfmScrobble.value)
        assertEquals("Mi música", DesktopDiscordSettings.activityName.value)
        logoutSession()
        WiwyAccount.login("other-$id@wiwy.test", "secreto1", true)
        assertEquals("", DesktopScrobbleSettings.listenBrainzToken.value)
        assertTrue(DesktopScrobbleSettings.lastfmScrobble.value)
        assertEquals("WiwyMusic", DesktopDiscordSettings.activityName.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun settingsLastfmSignsInAndEscapeClosesTheDialogBeforeThePage() = runApp {
        click(hasText("Ajustes"))
        onNode(hasText("Last.fm") and hasClickAction()).performScrollTo().performClick()
        click(hasText("Cuenta de Last.fm"))
        waitForText("Iniciar sesión en Last.fm")
        onAllNodes(hasSetTextAction())[0].performClick().performKeyInput { pressKey(Key.Escape) }
        waitUntil { onAllNodes(hasText("Iniciar sesión en Last.fm")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, onAllNodes(hasText("Cuenta de Last.fm")).fetchSemanticsNodes().size)
        click(hasText("Cuenta de Last.fm"))
        onAllNodes(hasSetTextAction())[0].performTextInput(lastfmUser)
        onAllNodes(hasSetTextAction())[1].performTextInput("clave-fm")
        click(hasText("Guardar"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(lastfmUser)).fetchSemanticsNodes().isNotEmpty() }
        onRoot().performKeyInput { pressKey(Key.Escape) }
        waitForText("Idioma de la aplicación")
    }
}
