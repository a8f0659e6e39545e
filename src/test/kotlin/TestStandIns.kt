import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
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
 * The app behind the gate, against the stand-ins: a real sign-up that stays unpaid, premium set here. The saved
 * settings start empty, unless [keepSettings] (a restart).
 */
@OptIn(ExperimentalTestApi::class)
fun runApp(keepSettings: Boolean = false, test: ComposeUiTest.() -> Unit) = runComposeUiTest {
    TestStandIns.accountUrl
    TestStandIns.innertubeUrl
    if (!keepSettings) Preferences.userRoot().node("com.wiwymusic.desktop").apply { clear(); flush() }
    runBlocking {
        WiwyAccount.login("app-${UUID.randomUUID()}@wiwy.test", "secreto1", true)
        WiwyAccount.saveArtists(listOf(WiwyArtist("UCDmLhuVtcqcYezdZ-tDDj8h", "Shakira", null)))
    }
    setContent { WiwyMusicRoot(onExit = {}) }
    waitFor("Activa WiwyMusic Premium")
    WiwyAccount.premium.value = true
    waitFor("Quick picks")
    test()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitFor(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(matcher: SemanticsMatcher) {
    waitUntil(timeoutMillis = 10_000) { onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher and hasClickAction())[0].performClick()
}
