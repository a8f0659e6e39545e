/*
 * Runs the app's top-level playback functions (playing a queue index, seeking, pausing, removing a
 * song, autoplay checks) against a real DesktopPlaybackEngine and a DesktopPartySync. Both are
 * wired to the same queue, selected-song and history states, while PartyPeer instances play the
 * other party members. Every test object logs in a fresh random account, and each test creates or
 * joins a party through DesktopListenTogether. Changes made by the app must then show in a peer's
 * view of the party, and intents a peer sends must move the engine and the shared states. release
 * leaves the party, closes the peers, stops the sync, cancels the scope and shuts the engine down,
 * in that order.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.data.model.Song
import com.music.valdetec.data.listentogether.PartyMember
import com.music.valdetec.data.listentogether.PartyPlayback
import com.music.valdetec.desktop.DesktopListenTogether
import com.music.valdetec.desktop.PartyPeer
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The app's playback functions and its party sync over a real engine, in a party with the test's own [PartyPeer]. */
class DesktopPartySyncTest {
    private val engine = DesktopPlaybackEngine()
    /**
     * The app's functions take the engine through this holder, and take the sync through
     * partySyncHolder below.
     */
    private val playbackEngine = Ref.ObjectRef<DesktopPlaybackEngine?>().apply { element = engine }
    // One thread, as the app's UI thread: the sync and the user's changes never run at once.
    private val ui = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + ui)
    private val persistence = DesktopPersistence()
    private val liveQueue = mutableStateOf(DesktopQueue())
    private val selectedSong = mutableStateOf<Song?>(null)
    private val history = mutableStateOf(emptyList<Song>())
    /**
     * Built over the same states the app functions get, so intents it receives show up in
     * liveQueue, selectedSong and history.
     */
    private val partySync = DesktopPartySync(scope, playbackEngine, liveQueue, selectedSong, history, persistence)
    private val partySyncHolder = arrayOf<DesktopPartySync?>(partySync)
    private val peers = mutableListOf<PartyPeer>()
    /**
     * Each video id doubles as its title; intents refer to these songs by index, 0 to 2.
     */
    private val songs = listOf("YvMIHa-2o76", "mfXfKm-r5kJ", "1VrT_1FJors").map { Song(it, it, "Luis Miguel", null) }

    init {
        TestStandIns.innertubeUrl
        TestStandIns.partyUrl
        TestStandIns.accountUrl
        // A random address per test object keeps the accounts apart, whichever order the tests run
        // in.
        runBlocking { WiwyAccount.login("sync-${UUID.randomUUID()}@wiwy.test", "secreto1", true) }
    }

    @AfterTest
    fun release() {
        runBlocking { DesktopListenTogether.leaveParty() }
        peers.forEach(PartyPeer::close)
        partySync.stop()
        scope.cancel()
        engine.shutdown()
    }

    private fun peer() = PartyPeer().also { peers += it }

    /**
     * Returns the first engine state that passes check; after 15 000 ms the timeout becomes an
     * AssertionError quoting the last state.
     */
    private fun await(what: String, check: (DesktopPlaybackState) -> Boolean) = runBlocking {
        runCatching { withTimeout(15_000) { engine.state.first(check) } }
            .getOrElse { throw AssertionError("waited for $what; state ${engine.state.value}") }
    }

    private fun awaitParty(what: String, check: (DesktopListenTogether.State) -> Boolean) = runBlocking {
        runCatching { withTimeout(15_000) { DesktopListenTogether.state.first(check) } }
            .getOrElse { throw AssertionError("waited for $what; state ${DesktopListenTogether.state.value}") }
    }

    /**
     * The message a peer sends to steer playback, always carrying the full three-song queue;
     * intent(1, 3_000, true) asks for songs[1] at 3 s, playing.
     */
    private fun intent(index: Int, positionMs: Long, playing: Boolean) = buildJsonObject {
        put("type", "intent")
        put("queue", JsonArray(songs.map { s -> buildJsonObject { put("videoId", s.videoId); put("title", s.title); put("artist", s.artist) } }))
        put("index", index); put("videoId", songs[index].videoId); put("positionMs", positionMs); put("playing", playing)
    }

    private fun JsonObject.playing() = getValue("playback").jsonObject
    /**
     * A peer's party JSON keeps playback under "playback" and the queue's songs under queue.items.
     */
    private fun JsonObject.items() = getValue("queue").jsonObject.getValue("items").jsonArray

    @Test
    fun playbackGoesBothWays() {
        // Here the peer hosts, and the app joins by its code.
        val other = peer().create()
        runBlocking { DesktopListenTogether.joinParty(other.code, "Ana").getOrThrow() }
        awaitParty("live") { it.connection == DesktopListenTogether.Connection.LIVE }
        // The app plays: the other's party names the song, with the app's queue.
        liveQueue.value = DesktopQueue(songs, 0)
        // Starts songs[0] locally; the sync must then publish the song and the whole queue to the
        // party.
        valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, 0)
        val party = other.awaitParty("the app's song") { it.playing()["videoId"]?.jsonPrimitive?.content == songs[0].videoId }
        assertEquals(3, party.items().size)
        await("playing") { it.song == songs[0] && it.isPlaying }
        // The other pauses, skips, seeks: the engine follows.
        other.send(intent(0, 1_000, playing = false))
        await("paused") { !it.isPlaying }
        other.send(intent(1, 0, playing = true))
        await("the next one") { it.song == songs[1] && it.isPlaying }
        assertEquals(songs[1], selectedSong.value)
        // The peer's intent moved the app's own queue index, not just the engine.
        assertEquals(1, liveQueue.value.index)
        other.send(intent(1, 3_000, playing = true))
        await("sought") { it.positionMs >= 3_000 }
        // The app seeks, pauses and removes a song: the other sees each.
        runBlocking(ui) {
            valdeTecDesktopAppSeekPlayer(playbackEngine, partySyncHolder, mutableStateOf(engine.state.value), 1_000)
            pauseFromUser(playbackEngine, partySync)
        }
        other.awaitParty("paused by the app") { it.playing()["playing"]?.jsonPrimitive?.content == "false" }
        runBlocking(ui) { valdeTecDesktopAppRemoveFromQueue(partySyncHolder, liveQueue, persistence, 2) }
        // Removing index 2 of three leaves two items, and the playing song keeps index 1.
        other.awaitParty("a song fewer") { it.items().size == 2 && it.playing()["queueIndex"]!!.jsonPrimitive.int == 1 }
    }

    /**
     * Passes the party's current autoplaySupplier and a snapshot of its state; every other
     * argument is a fresh state.
     */
    private fun checkAutoplay() = checkPartyAutoplay(
        DesktopListenTogether.state.value.playback.autoplaySupplier, mutableStateOf(DesktopListenTogether.state.value),
        mutableStateOf<Job?>(null), mutableStateOf(null), emptyList(), scope, selectedSong, mutableStateOf(true),
        mutableStateOf(DesktopRepeatMode.OFF), mutableStateOf(false), liveQueue, Mutex(), persistence, playbackEngine, partySyncHolder, history,
    )

    @Test
    fun theAutoplaySupplierAddsRadioSongsAndNoOtherDoes() {
        // The app's party: it supplies the autoplay songs, which reach the other.
        runBlocking { DesktopListenTogether.createParty("Ana", 4, autoplayEnabled = true).getOrThrow() }
        val other = peer().join(DesktopListenTogether.state.value.code!!)
        awaitParty("live, two") { it.connection == DesktopListenTogether.Connection.LIVE && it.members.size == 2 }
        liveQueue.value = DesktopQueue(songs.take(1), 0)
        valdeTecDesktopAppPlayQueueIndex(liveQueue, persistence, playbackEngine, partySyncHolder, scope, selectedSong, history, 0)
        awaitParty("the song in the party") { it.playback.videoId == songs[0].videoId }
        checkAutoplay()
        // Because the app created the party with autoplay on, it is the supplier, and the radio
        // songs reach the peer.
        other.awaitParty("radio songs added") { it.items().size > 1 }

        // The other's party: it supplies them, and this program adds none.
        runBlocking { DesktopListenTogether.leaveParty() }
        val host = peer().create(autoplay = true)
        runBlocking { DesktopListenTogether.joinParty(host.code, "Ana").getOrThrow() }
        awaitParty("live") { it.connection == DesktopListenTogether.Connection.LIVE }
        // The host's intent keeps only the first song in its queue, so any song added later would
        // show as a second item.
        host.send(intent(0, 0, playing = true).let { JsonObject(it + ("queue" to JsonArray(it.getValue("queue").jsonArray.take(1)))) })
        awaitParty("the host's song") { it.playback.videoId == songs[0].videoId }
        loadAutoplaySongs(
            emptyList(), scope, selectedSong, mutableStateOf(true), mutableStateOf(DesktopRepeatMode.OFF), mutableStateOf(false), liveQueue,
            mutableStateOf(null), mutableStateOf(null), Mutex(), persistence, playbackEngine, partySyncHolder, history,
        )
        // Nothing should happen, so there is no event to wait for; a fixed pause gives autoplay
        // time to act before the counts are checked.
        runBlocking { kotlinx.coroutines.delay(1_500) }
        assertEquals(1, liveQueue.value.songs.size)
        assertEquals(1, host.party.value!!.items().size)
    }

    @Test
    fun inAPartyThePartyDecidesAutoplayAndNothingMixes() {
        val you = PartyMember("m1")
        val party = DesktopListenTogether.State("ABC123", you = you, playback = PartyPlayback(autoplayEnabled = true, autoplaySupplier = "m1"))
        // In a party, the party's flag and supplier decide, and the local setting is ignored: only
        // the supplier, with autoplay enabled, gets true.
        assertTrue(DesktopAutoplay.enabled(party, local = false))
        assertFalse(DesktopAutoplay.enabled(party.copy(playback = party.playback.copy(autoplaySupplier = "m2")), local = true))
        assertFalse(DesktopAutoplay.enabled(party.copy(playback = party.playback.copy(autoplayEnabled = false)), local = true))
        // Outside a party the local setting alone decides.
        assertTrue(DesktopAutoplay.enabled(DesktopListenTogether.State(), local = true))

        val automix = mutableStateOf(true)
        val crossfade = mutableStateOf(6)
        // In a party, automix is switched off with no crossfade even though the settings ask for
        // automix at 6 s.
        automixPrepareNext(playbackEngine, true, automix, crossfade, selectedSong, mutableStateOf(DesktopRepeatMode.OFF), liveQueue)
        assertEquals(false to 0, engine.automixEnabled to engine.crossfadeSeconds)
        // Outside a party the settings pass straight to the engine.
        automixPrepareNext(playbackEngine, false, automix, crossfade, selectedSong, mutableStateOf(DesktopRepeatMode.OFF), liveQueue)
        assertEquals(true to 6, engine.automixEnabled to engine.crossfadeSeconds)
    }
}
