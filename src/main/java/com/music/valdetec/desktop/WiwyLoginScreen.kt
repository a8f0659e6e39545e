/*
 * Draws the WiwyMusic sign-in and registration screen, a loading screen shown while preferences
 * are fetched, and a helper that reloads the saved session. The sign-in screen keeps email,
 * password, mode, busy flag and error in remembered states. Submit and password recovery launch
 * coroutines and pass them the state holders themselves, not their current values, so those
 * functions can write results back into what the screen reads. The loading screen observes
 * WiwyAccount.accessError and offers retry, a reload that keeps the login, and logout.
 */
package com.music.valdetec.desktop

import androidx.compose.animation.core.LinearEasing
import com.music.bitchord.desktop.WiwyAccount
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import valdetec.desktopapp.generated.resources.Res
import valdetec.desktopapp.generated.resources.wiwymusic_logo

/**
 * Accent orange shared by the error texts and the progress indicator below.
 */
val WiwyOrange = Color(0xFFFF7A00)

/**
 * Full-width pill button, at least 48dp tall, with a sweeping orange shine. Disabling only blocks
 * clicks through clickable(enabled) and greys the label; the shine keeps animating. download adds
 * a leading icon.
 */
@Composable
fun WiwyAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    download: Boolean = false,
) {
    val transition = rememberInfiniteTransition(label = "reflejo")
    // shine moves linearly from -300 to 1100 pixels over 1600 ms and then restarts at -300. At 800
    // ms it is 400, so the gradient runs from (400, 0) to (680, 90).
    val shine by transition.animateFloat(
        initialValue = -300f,
        targetValue = 1100f,
        animationSpec = infiniteRepeatable(tween(1_600, easing = LinearEasing)),
        label = "brillo",
    )
    // The gradient slides continuously along the diagonal, giving a moving shine.
    val start = Offset(shine, 0f)
    // The end point stays 280 pixels right and 90 pixels down from the start, so the bright band
    // keeps a fixed width and slant while it slides.
    val end = Offset(shine + 280f, 90f)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFFCF5100), Color(0xFFFFA14A), Color(0xFFCF5100)),
                    start = start,
                    end = end,
                )
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (download) {
                // The icon is decorative; the label text carries the meaning for accessibility.
                Icon(Icons.Rounded.Download, contentDescription = null, tint = Color.White)
            }
            Text(
                text = label,
                color = if (enabled) Color.White else Color.LightGray,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * initialError seeds the error state only on first composition, because the remember call has no
 * key; a later different argument does not replace a shown or cleared error.
 */
@Composable
internal fun WiwyLoginScreen(initialError: String?) {
    val scope = rememberCoroutineScope()
    // Each value keeps both its MutableState holder and a delegated var. The var serves the UI
    // code, and the holder goes to the suspend functions so their later writes reach the same
    // state.
    val createState = remember { mutableStateOf(false) }
    var create by createState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf(initialError) }
    var error by errorState

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // widthIn before fillMaxWidth makes the column as wide as the window but never over 470dp.
        // The scroll keeps fields reachable in short windows.
        Column(
            modifier = Modifier.widthIn(max = 470.dp).fillMaxWidth().padding(30.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(Res.drawable.wiwymusic_logo),
                contentDescription = "WiwyMusic",
                modifier = Modifier.size(140.dp),
            )
            Text(
                text = if (create) "Crear cuenta WiwyMusic" else "Bienvenido a WiwyMusic",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Tu música. Tu cuenta. Acceso Premium.", color = Color.Gray)

            WiwyField("Correo electrónico", email, { email = it })
            WiwyField("Contraseña", password, { password = it }, true)

            // busy takes precedence over mode, so the label reads the waiting text during any
            // request, including recovery. busy is set before launching, and the handler returns
            // early while it is true, so a second click before recomposition starts no second
            // request.
            WiwyAction(
                label = when {
                    busy -> "Espera…"
                    create -> "Crear cuenta"
                    else -> "Iniciar sesión"
                },
                onClick = {
                    if (busy) return@WiwyAction
                    busy = true
                    error = null
                    // The email is checked and trimmed by the account; the password is sent as typed.
                    scope.launch { submitWiwyLogin(emailState, passwordState, createState, errorState, busyState) }
                },
                enabled = !busy,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Switching between sign-in and create mode clears any error. This button has no
                // busy guard, so the mode can change while a request runs.
                TextButton(
                    onClick = {
                        create = !create
                        error = null
                    },
                ) {
                    Text(if (create) "Ya tengo cuenta" else "Crear una cuenta nueva")
                }
                // Recovery needs an email: isBlank treats whitespace-only input as empty, which
                // shows a hint and returns without setting busy or launching anything.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (email.isBlank()) {
                            error = "Escribe tu correo y luego pulsa Olvidé mi contraseña."
                            return@TextButton
                        }
                        busy = true
                        error = null
                        scope.launch { requestWiwyPasswordRecovery(emailState, errorState, busyState) }
                    },
                ) { Text("Olvidé mi contraseña") }
            }

            // A null error shows nothing; otherwise it appears in orange under the buttons.
            error?.let { Text(it, color = WiwyOrange) }
        }
    }
}

/**
 * collectAsState recomposes this screen whenever accessError changes, including messages written
 * by wiwyPreferencesLoadingReload.
 */
@Composable
internal fun WiwyPreferencesLoading() {
    val scope = rememberCoroutineScope()
    val error by WiwyAccount.accessError.collectAsState()
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = WiwyOrange)
        Text("Cargando tus preferencias…", color = Color.White, modifier = Modifier.padding(20.dp))
        error?.let {
            Text(it, color = WiwyOrange)
        }

        // Retry only increments WiwyAccount.refreshRequest; this screen starts no work for it.
        TextButton(onClick = { WiwyAccount.refreshRequest++ }) {
            Text("Reintentar")
        }
        // The reload runs in this composable's scope, so it is cancelled if the screen leaves
        // composition.
        TextButton(onClick = { scope.launch { wiwyPreferencesLoadingReload() } }) {
            Text("Recuperar sin borrar login")
        }
        TextButton(onClick = { scope.launch { logoutForPreferencesLoading() } }, content = ComposableSingletonsWiwyAccountUi.logoutLabel)
    }
}

/** Reads the saved session again and re-checks access and preferences, keeping the login. */
internal suspend fun wiwyPreferencesLoadingReload() {
    // initialize runs before refresh; if initialize throws, refresh is skipped. Any failure's
    // message, or a fallback text when the message is null, goes into accessError and appears on
    // the loading screen.
    runCatching {
        WiwyAccount.initialize()
        WiwyAccount.refresh()
    }.onFailure { WiwyAccount.accessError.value = it.message ?: "No se pudo verificar tu acceso. Reintenta." }
}
