package com.music.valdetec.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private val WiwyOrange = Color(0xFFFF7A00)

/**
 * Campo de texto de contorno con acento naranja; oculta el texto si [password].
 */
@Composable
private fun WiwyField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WiwyOrange,
            unfocusedTextColor = WiwyOrange,
            focusedBorderColor = WiwyOrange,
            cursorColor = WiwyOrange,
            focusedLabelColor = WiwyOrange,
        ),
    )
}

/**
 * Raíz de la app: inicializa la cuenta, re-verifica el acceso periódicamente y
 * conmuta entre la puerta de login (sin sesión) y la app (con sesión).
 */
@Composable
fun WiwyMusicRoot(onExit: () -> Unit) {
    val ready by WiwyAccount.ready.collectAsState()
    val session by WiwyAccount.session.collectAsState()
    val premium by WiwyAccount.premium.collectAsState()
    val artists by WiwyAccount.artists.collectAsState()
    val artistsReady by WiwyAccount.artistsReady.collectAsState()
    val trialWelcome by WiwyAccount.trialWelcome.collectAsState()
    var initialError by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { WiwyAccount.initialize() }
            .onFailure {
                initialError = "No se pudo verificar el acceso. Revisa tu conexión."
            }
    }

    // Re-check del acceso cada 60 s mientras haya sesión. El bucle se reinicia con
    // `userId`, con `ready` y con `refreshRequest`, y `delay` lo deja cancelable.
    val userId = session?.userId
    // Read as a key: a changed value restarts the effect, so a retry checks at once instead of
    // waiting out the current 60 s delay.
    val refreshRequest = WiwyAccount.refreshRequest
    LaunchedEffect(userId, ready, refreshRequest) {
        // Nothing polls until `initialize` has set `ready`; the effect reruns when it flips.
        if (!ready) return@LaunchedEffect
        // The condition re-reads `session` each pass, so a sign-out stops polling after the
        // current delay.
        while (session != null) {
            // The previous error is cleared before each attempt, so a message never outlives a
            // later successful check.
            WiwyAccount.accessError.value = null
            try {
                WiwyAccount.refresh()
            } catch (cancelled: CancellationException) {
                // Cancellation must pass through, so a key change or leaving composition ends the
                // loop instead of counting as an access failure that clears premium.
                throw cancelled
            } catch (failure: Exception) {
                // A failed check revokes premium right away and shows the error, falling back to a
                // fixed text when the exception has no message.
                WiwyAccount.premium.value = false
                WiwyAccount.accessError.value =
                    failure.message ?: "No se pudo verificar tu acceso. Reintenta."
            }
            delay(60_000)
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = WiwyOrange,
            background = Color.Black,
            surface = Color(0xFF191919),
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
            contentColor = Color.White,
        ) {
            // Branch order matters: an initialization error blocks everything, then the splash
            // shows until ready, then login when there is no session.
            when {
                // Retry clears the error first, so the `when` leaves this screen before the
                // refresh runs.
                initialError != null -> WiwyAccessBlockScreen(
                    message = initialError.orEmpty(),
                    actionLabel = "Reintentar",
                    onRetry = {
                        initialError = null
                        WiwyAccount.requestRefresh()
                    },
                    onExit = onExit,
                )
                !ready -> WiwySplashScreen()
                session == null -> WiwyLoginScreen(initialError = WiwyAccount.accessError.value, onExit = onExit)
                artistsReady == true -> WiwySplashScreen()
                else -> WiwyBlurGate(
                    blurred = session == null,
                    blockedMessage = "No se pudo verificar el acceso. Revisa tu conexión.",
                    onBlockedAction = { WiwyAccount.requestRefresh() },
                ) {
                    Column(Modifier.fillMaxSize()) {
                        WiwyAccessHeader(
                            premium = premium,
                            modifier = Modifier.padding(
                                start = 8.dp,
                                end = 8.dp,
                                top = WIWY_ALERT_TOP_MARGIN.dp,
                                bottom = 4.dp,
                            ),
                        )
                        // `weight(1f)` gives the box the height left under the header; the alert,
                        // drawn later, sits above the picker.
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            WiwyArtistPickerOverlay(
                                artists = artists,
                                onSelect = WiwyAccount::chooseArtist,
                                modifier = Modifier.fillMaxSize(),
                            )
                            WiwyAlertOverlay(
                                active = trialWelcome,
                                message = WiwyAccount.trialWelcomeText,
                                onDismiss = WiwyAccount::dismissTrialWelcome,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
    }
}
