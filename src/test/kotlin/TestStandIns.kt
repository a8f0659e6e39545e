import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.music.bitchord.desktop.WiwyAccount
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwyMusicRoot
import java.io.File
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import stubs.servers.baseUrl
import stubs.servers.startAccountStandIn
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
     * The app behind the gate against the stand-ins: a real sign-up that stays unpaid, premium set here.
     * [before] runs on the cleared settings before the app starts.
     */
    @OptIn(ExperimentalTestApi::class)
    fun ComposeUiTest.startApp(before: () -> Unit = {}) {
        accountUrl
        innertubeUrl
        Preferences.userRoot().node("com.wiwymusic.desktop").apply { clear(); flush() }
        before()
        runBlocking {
            WiwyAccount.login("app-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
            WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
        }
        setContent { WiwyMusicRoot(onExit = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Activa WiwyMusic Premium")).fetchSemanticsNodes().isNotEmpty() }
        WiwyAccount.premium.value = true
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Quick picks")).fetchSemanticsNodes().isNotEmpty() }
    }
}
