/*
 * Drives the whole WiwyMusicRoot gate through the UI: login screen, sign-up, artist onboarding,
 * premium panel, a premium flag forced on and then revoked by the timed re-check, and logout. Each
 * step waits for a known text node, because the screens change on asynchronous account and search
 * answers.
 */
package com.music.valdetec.desktop

import TestStandIns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.music.bitchord.desktop.WiwyAccount
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * runComposeUiTest is experimental API.
 */
@OptIn(ExperimentalTestApi::class)
class WiwyMusicRootTest {
    @Test
    fun gateLeadsFromLoginThroughOnboardingToThePremiumPanelAndBack() = runComposeUiTest {
        TestStandIns.accountUrl
        TestStandIns.innertubeUrl
        // logout suspends, hence runBlocking; starting signed out makes the gate open on the login
        // screen.
        runBlocking { WiwyAccount.logout() }
        setContent { WiwyMusicRoot(onExit = {}) }
        // waitUntil polls the semantics tree until the welcome text appears or five seconds pass.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Bienvenido a WiwyMusic")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Crear una cuenta nueva").performClick()
        onNodeWithText("Correo electrónico").performTextInput("gate-${UUID.randomUUID()}@wiwy.test")
        onNodeWithText("Contraseña").performTextInput("secreto1")
        onNodeWithText("Crear cuenta").performClick()
        // No artists are saved yet, so the refresh after sign-in opens artist onboarding.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("¿Qué te gusta escuchar?")).fetchSemanticsNodes().isNotEmpty() }
        // The six suggested artists come from the YouTube Music search; two picks are saved.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Karol G")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Shakira").performClick()
        onNodeWithText("Maná").performClick()
        // The label counts the picks out of the maximum of ten, so it reads 2/10 only after both
        // clicks registered.
        onNodeWithText("Continuar (2/10)").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Activa WiwyMusic Premium")).fetchSemanticsNodes().isNotEmpty() }
        // A code the server refuses, so the panel stays up with its error.
        onNodeWithText("Código Premium").performTextInput("REGALO")
        onNodeWithText("Canjear código").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Código Premium inválido")).fetchSemanticsNodes().isNotEmpty() }

        // Premium set by the test opens the app; the access re-check a minute later finds the account unpaid.
        WiwyAccount.premium.value = true
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Activa WiwyMusic Premium")).fetchSemanticsNodes().isEmpty() }
        // Advances only the Compose test clock, by 61 seconds, just past the one-minute re-check.
        mainClock.advanceTimeBy(61_000)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Activa WiwyMusic Premium")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(false, WiwyAccount.premium.value)
        // Sorted because the saved artists' order is not guaranteed.
        assertEquals(listOf("Maná", "Shakira"), WiwyAccount.artists.value.map { it.name }.sorted())

        onNodeWithText("Cerrar sesión").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Bienvenido a WiwyMusic")).fetchSemanticsNodes().isNotEmpty() }
    }
}
