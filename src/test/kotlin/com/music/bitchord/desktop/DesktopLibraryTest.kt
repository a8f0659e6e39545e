package com.music.bitchord.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import startApp
import waitForText

/** The library's jobs in the app, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopLibraryTest {
    private fun ComposeUiTest.click(matcher: SemanticsMatcher) {
        waitUntil(timeoutMillis = 10_000) { onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher and hasClickAction())[0].performClick()
    }

    private fun ComposeUiTest.rightClick(text: String) {
        waitForText(text)
        onAllNodes(hasText(text) and hasClickAction())[0].performMouseInput { rightClick() }
    }

    private fun ComposeUiTest.search(text: String) {
        click(hasText("Buscar"))
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun aRightClickOpensTheSongMenuWhoseLikeOutlivesARestartAndWhoseShareHandsOnTheLink() = runComposeUiTest {
        val shown = mutableStateOf(true)
        startApp(shown)
        search("noche lenta")
        rightClick("Noche Lenta")
        click(hasText("Me gusta"))
        waitUntil(timeoutMillis = 10_000) { runBlocking { "hkAS1voQG6y" in WiwyAccount.favoriteIds() } }
        shown.value = false
        waitForIdle()
        shown.value = true
        // The gate checks again at start; the stand-in answers unpaid.
        waitForText("Activa WiwyMusic Premium")
        WiwyAccount.premium.value = true
        search("noche lenta")
        rightClick("Noche Lenta")
        waitForText("Quitar me gusta")
        // Headless, the clipboard fails: the message hands on the link.
        click(hasText("Compartir"))
        waitUntil(timeoutMillis = 10_000) { DesktopPlayerHost.messages.value?.endsWith("https://music.youtube.com/watch?v=hkAS1voQG6y") == true }
    }
}
