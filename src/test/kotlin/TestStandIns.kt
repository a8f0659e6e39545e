import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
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
}

/**
 * Shows the app behind the gate, against the stand-ins: a new WiwyMusic user (signed up for real, unpaid), premium set
 * here. While [shown] is false the app is gone, so turning it off and on starts it again.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(shown: State<Boolean> = mutableStateOf(true)) {
    TestStandIns.accountUrl
    TestStandIns.innertubeUrl
    Preferences.userRoot().node("com.wiwymusic.desktop").apply { clear(); flush() }
    runBlocking {
        WiwyAccount.login("app-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
        WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
    }
    setContent { if (shown.value) WiwyMusicRoot(onExit = {}) }
    waitForText("Activa WiwyMusic Premium")
    WiwyAccount.premium.value = true
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
