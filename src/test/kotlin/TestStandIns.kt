import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LikeStatus
import com.music.bitchord.data.model.PlaylistPrivacy
import com.music.bitchord.desktop.DesktopAccounts
import com.music.bitchord.desktop.DesktopGoogleAccount
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.desktop.WiwyAccount
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwyMusicRoot
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import java.io.File
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import stubs.servers.baseUrl
import stubs.servers.startAddonStandIn
import stubs.servers.startAccountStandIn
import stubs.servers.startCanvasStandIn
import stubs.servers.startDiscordStandIn
import stubs.servers.startPartyStandIn
import stubs.servers.startLyricsStandIn
import stubs.servers.startScrobbleStandIn
import stubs.servers.startTranslateStandIn
import stubs.servers.startUpdateFeedStandIn
import stubs.servers.startYouTubeMusicStandIn

/** Starts the stand-ins once per test run and points the program at them before it reads its settings. */
object TestStandIns {
    val accountUrl: String by lazy {
        startAccountStandIn().baseUrl().also {
            System.setProperty("wiwymusic.backend.url", it)
            System.setProperty("wiwymusic.admin.url", it)
        }
    }
    val innertubeUrl: String by lazy {
        startYouTubeMusicStandIn().baseUrl().also { System.setProperty("wiwymusic.innertube.url", it) }
    }
    val partyUrl: String by lazy {
        startPartyStandIn().baseUrl().also { System.setProperty("wiwymusic.party.url", it) }
    }
    /** The addon stand-in's address, which a user pastes into the sources dialog. */
    val addonUrl: String by lazy { startAddonStandIn().baseUrl() }
    val scrobbleUrl: String by lazy {
        startScrobbleStandIn().baseUrl().also {
            System.setProperty("wiwymusic.lastfm.url", "$it/2.0/")
            System.setProperty("wiwymusic.listenbrainz.url", it)
        }
    }
    val canvasUrl: String by lazy {
        startCanvasStandIn().baseUrl().also {
            System.setProperty("wiwymusic.tidal.url", "$it/tidal")
            System.setProperty("wiwymusic.tidalresources.url", "$it/tidalres")
            System.setProperty("wiwymusic.spotify.url", "$it/spotify")
            System.setProperty("wiwymusic.spotifycanvas.url", "$it/spotifycanvas")
        }
    }
    val discordUrl: String by lazy {
        startDiscordStandIn().baseUrl().also {
            System.setProperty("wiwymusic.discord.url", "$it/api/v10")
            System.setProperty("wiwymusic.discordgateway.url", it.replace("http://", "ws://") + "/gateway?v=10&encoding=json")
        }
    }
    val downloadsUrl: String by lazy {
        startUpdateFeedStandIn().baseUrl().also { System.setProperty("wiwymusic.downloads.url", it) }
    }

    val lyricsUrl: String by lazy {
        innertubeUrl // YouTube Music's Lyrics tab and captions
        startLyricsStandIn().baseUrl().also { url ->
            listOf("lrclib", "lrcred", "binilyrics", "betterlyrics", "unison", "paxsenix", "lyricsplus", "kugou", "musixmatch", "genius").forEach { System.setProperty("wiwymusic.$it.url", "$url/$it") }
        }
    }

    val translateUrl: String by lazy {
        startTranslateStandIn().baseUrl().also { System.setProperty("wiwymusic.translate.url", it) }
    }

    /** The test run's home folder (the pom sets user.home): its Music folder and the app's downloads. */
    val home = File(System.getProperty("user.home"))

    /** A [seconds]-long sine tone at [hz], made by ffmpeg in [file]'s format, with the given tags. */
    fun tone(file: File, hz: Int = 1500, seconds: Int = 5, vararg tags: Pair<String, String>): File {
        file.parentFile.mkdirs()
        val command = listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=$hz:duration=$seconds") +
            tags.flatMap { (key, value) -> listOf("-metadata", "$key=$value") } + file.path
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "ffmpeg failed on $file" }
        return file
    }

    /**
     * A private session bus (Debian's dbus-daemon) with a tray host's StatusNotifierWatcher (Debian's
     * status-notifier-watcher); the program finds it through the DBUS_SESSION_BUS_ADDRESS setting.
     */
    val sessionBus: String by lazy {
        val daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address").start()
        val address = daemon.inputStream.bufferedReader().readLine().trim()
        val watcher = ProcessBuilder("status-notifier-watcher").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["DBUS_SESSION_BUS_ADDRESS"] = address }.start()
        Runtime.getRuntime().addShutdownHook(Thread { watcher.destroy(); daemon.destroy() })
        DBusConnectionBuilder.forAddress(address).withShared(false).build().use { bus ->
            val names = bus.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            while (!names.NameHasOwner("org.kde.StatusNotifierWatcher")) Thread.sleep(50)
        }
        address.also { System.setProperty("DBUS_SESSION_BUS_ADDRESS", it) }
    }

    /** Signs in at the YouTube Music stand-in's sign-in host as a browser would; answers the cookie it sets. */
    fun youtubeCookie(name: String, email: String): String {
        val form = "name=${URLEncoder.encode(name, "UTF-8")}&email=${URLEncoder.encode(email, "UTF-8")}"
        val request = HttpRequest.newBuilder(URI("$innertubeUrl/signin")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").get().substringBefore(';')
    }

    /** The browser that the program opened for a sign-in, while it runs. */
    fun signInBrowser(): ProcessHandle? = ProcessHandle.allProcesses().toList()
        .firstOrNull { p -> p.info().arguments().orElse(emptyArray()).any { it.startsWith("--user-data-dir=") && "wiwymusic-signin" in it } && p.parent().map { it.pid() == ProcessHandle.current().pid() }.orElse(false) }

    /** Fills in and sends the sign-in form in that browser over the DevTools protocol, as a person would. */
    fun signInInBrowser(name: String, email: String) {
        val end = System.currentTimeMillis() + 20_000
        val script = "document.forms.length == 1 && (document.querySelector('[name=name]').value = '$name', " +
            "document.querySelector('[name=email]').value = '$email', document.forms[0].submit(), true)"
        while (!runCatching { evaluate(script) }.getOrDefault("").contains("\"value\":true")) {
            check(System.currentTimeMillis() < end) { "no sign-in form in the browser" }
            Thread.sleep(200)
        }
    }

    /** Evaluates [script] in the browser's page; answers the DevTools reply. */
    private fun evaluate(script: String): String {
        val profile = signInBrowser()!!.info().arguments().get().first { it.startsWith("--user-data-dir=") }.substringAfter('=')
        val port = java.io.File(profile, "DevToolsActivePort").readLines()[0].trim()
        val http = HttpClient.newHttpClient()
        val targets = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body()
        val page = Regex("\"webSocketDebuggerUrl\"\\s*:\\s*\"(ws://[^\"]+/page/[^\"]+)\"").find(targets)!!.groupValues[1]
        val reply = CompletableFuture<String>()
        val socket = http.newWebSocketBuilder().buildAsync(URI(page), object : WebSocket.Listener {
            val text = StringBuilder()
            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) reply.complete(text.toString())
                webSocket.request(1)
                return null
            }
        }).get(5, TimeUnit.SECONDS)
        val expression = script.replace("\\", "\\\\").replace("\"", "\\\"")
        socket.sendText("{\"id\":1,\"method\":\"Runtime.evaluate\",\"params\":{\"expression\":\"$expression\"}}", true)
        return try { reply.get(5, TimeUnit.SECONDS) } finally { socket.abort() }
    }

    /** Songs of the stand-in's catalogue (a playlist's first eleven), for lists of likes. */
    val bolero = listOf(
        "YvMIHa-2o76", "mfXfKm-r5kJ", "1VrT_1FJors", "6ILi8IHn5kx", "yy-KV5zjR3j", "twdTKWTddB_", "ad6-wJ9kFZJ", "qgmRB9H_iMb",
        "lk777PZnK8C", "hkAS1voQG6y", "zyN9zHYIa4U",
    )

    /** A YouTube Music account of its own at the stand-in, with [likes] liked (the last one first) and [playlist] made. */
    fun youtubeAccount(likes: List<String> = emptyList(), playlist: String? = null): String {
        innertubeUrl
        val cookie = "SAPISID=${UUID.randomUUID()}"
        runBlocking {
            Innertube.cookie = cookie
            likes.forEach { Innertube.rate(it, LikeStatus.LIKE) }
            playlist?.let { Innertube.createPlaylist(it, PlaylistPrivacy.PRIVATE, listOf(bolero[1])) }
            Innertube.cookie = null
        }
        return cookie
    }
}

/**
 * Shows the app behind the gate, against the stand-ins: a new WiwyMusic user (signed up for real, unpaid), premium set
 * here. While [shown] is false the app is gone, so turning it off and on starts it again. With [youtubeCookie], it is signed in to YouTube Music.
 * [saved] writes settings before it starts.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(shown: State<Boolean> = mutableStateOf(true), onExit: () -> Unit = {}, youtubeCookie: String? = null, saved: () -> Unit = {}) {
    TestStandIns.accountUrl
    TestStandIns.innertubeUrl
    TestStandIns.canvasUrl
    TestStandIns.lyricsUrl
    Preferences.userRoot().node("com.wiwymusic.desktop").apply { clear(); flush() }
    saved()
    runBlocking {
        WiwyAccount.login("app-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
        WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
    }
    // Stored as the active account, it signs in to YouTube Music as the app starts.
    youtubeCookie?.let { DesktopAccounts.add(DesktopGoogleAccount("listener", "Listener", null, null), it) }
    setContent { if (shown.value) WiwyMusicRoot(onExit) }
    waitForText("Activa WiwyMusic Premium")
    WiwyAccount.premium.value = true
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** The app behind the gate, at home, for [test]. */
@OptIn(ExperimentalTestApi::class)
fun runApp(test: ComposeUiTest.() -> Unit) = runComposeUiTest {
    startApp()
    waitForText("Quick picks")
    test()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(matcher: SemanticsMatcher) {
    waitUntil(timeoutMillis = 10_000) { onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher and hasClickAction())[0].performClick()
}

/** Waits in real time: the test clock running ahead would bring round the gate's premium re-check. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.eventually(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!runCatching { waitForIdle(); condition() }.getOrDefault(false)) {
        check(System.currentTimeMillis() < end) { "waited for $what" }
        Thread.sleep(100)
    }
}

/** Searches the songs for [text] from the Buscar tab. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.search(text: String) {
    click(hasText("Buscar"))
    onNode(hasSetTextAction()).performTextClearance()
    onNode(hasSetTextAction()).performTextInput(text)
    onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
}
