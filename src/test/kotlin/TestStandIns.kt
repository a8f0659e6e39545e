import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.music.bitchord.desktop.WiwyAccount
import com.music.valdetec.desktop.WiwyArtist
import com.music.valdetec.desktop.WiwyMusicRoot
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import stubs.servers.baseUrl
import stubs.servers.startAccountStandIn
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
    val downloadsUrl: String by lazy {
        startUpdateFeedStandIn().baseUrl().also { System.setProperty("wiwymusic.downloads.url", it) }
    }
}

/** The app behind the gate, against the stand-ins: a real sign-up that stays unpaid, premium set here; waits for home. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openApp(onExit: () -> Unit = {}) {
    TestStandIns.accountUrl
    TestStandIns.innertubeUrl
    Preferences.userRoot().node("com.wiwymusic.desktop").apply { clear(); flush() }
    runBlocking {
        WiwyAccount.login("app-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
        WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
    }
    setContent { WiwyMusicRoot(onExit) }
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Activa WiwyMusic Premium")).fetchSemanticsNodes().isNotEmpty() }
    WiwyAccount.premium.value = true
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Quick picks")).fetchSemanticsNodes().isNotEmpty() }
}
