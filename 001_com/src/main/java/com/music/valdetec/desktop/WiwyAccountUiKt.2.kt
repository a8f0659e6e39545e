package com.music.valdetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valdetec.desktopapp.generated.resources.Res
import valdetec.desktopapp.generated.resources.wiwymusic_logo
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

private val WiwyOrange = Color(0xFFFF7A00)

@Composable
private fun WiwyLoginScreen(initialError: String?) {
    val scope = rememberCoroutineScope()
    var create by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The remember has no key, so initialError seeds the message only on first composition; later
    // values passed in are ignored.
    var error by remember { mutableStateOf(initialError) }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // The width is capped at 470dp and the column scrolls, so the form still fits in short
        // windows.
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

            WiwyAction(
                text = when {
                    // While a request runs the busy label wins over the login or create label.
                    busy -> "Espera…"
                    create -> "Crear cuenta"
                    else -> "Iniciar sesión"
                },
                onClick = {
                    if (busy) return@WiwyAction
                    busy = true
                    error = null
                    scope.launch {
                        runCatching {
                            val session = if (create) {
                                // Only the email is trimmed; the password is sent exactly as
                                // typed.
                                WiwyMusicApi.register(email.trim(), password)
                            } else {
                                WiwyMusicApi.login(email.trim(), password)
                            }
                            // The session is saved only when register or login returns without
                            // throwing.
                            WiwyMusicSessionStore.save(session)
                        }.onFailure {
                            // Falls back to a fixed message when the exception carries no text.
                            error = it.message ?: "No se pudo acceder a WiwyMusic"
                        }
                        busy = false
                    }
                },
                enabled = !busy,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = {
                        create = !create
                        error = null
                    },
                ) {
                    Text(if (create) "Ya tengo cuenta" else "Crear una cuenta nueva")
                }
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (email.isBlank()) {
                            // No request is made and busy stays false when the email is blank.
                            error = "Escribe tu correo y luego pulsa Olvidé mi contraseña."
                            return@TextButton
                        }
                        busy = true
                        error = null
                        scope.launch {
                            // The success notice also goes through error, so it shows in the same
                            // orange text as failures.
                            runCatching { WiwyMusicApi.forgotPassword(email.trim()) }
                                .onSuccess { error = "Revisa tu correo y otros mensajes posibles." }
                                .onFailure { error = it.message ?: "No se pudo enviar el correo." }
                            busy = false
                        }
                    },
                ) { Text("Olvidé mi contraseña") }
            }

            // This one line shows errors, the blank-email hint and the reset notice; a new message
            // replaces the old one.
            error?.let { Text(it, color = WiwyOrange) }
        }
    }
}
