package com.music.valdetec.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valdetec.desktopapp.generated.resources.Res
import valdetec.desktopapp.generated.resources.wiwymusic_logo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource

@Composable
private fun WiwyTrialWelcome(expiresAt: String) {
    // The scope belongs to this composable, so leaving the screen cancels a pending refresh.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Cleared at the start of each attempt so an old message never lingers.
    var error by remember { mutableStateOf<String?>(null) }
    // Falls back to the raw value when it is not a parseable instant
    val expiryLabel = remember(expiresAt) {
        // The date uses Spanish month names in the machine's time zone and is recomputed only when
        // expiresAt changes.
        runCatching {
            DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale.forLanguageTag("es-MX"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(expiresAt))
        }.getOrDefault(expiresAt)
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(30.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(Res.drawable.wiwymusic_logo),
                contentDescription = "WiwyMusic",
                modifier = Modifier.size(120.dp),
            )
            Text("¡Bienvenido a WiwyMusic!", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Tienes 30 días de Premium", color = WiwyOrange, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Disfruta de todas las funciones con tu cuenta en tus dispositivos. " +
                    "Tu periodo de bienvenida vence el $expiryLabel.",
            )
            Text(
                "Después podrás renovar con un código Premium o solicitar la renovación al administrador.",
                color = Color.LightGray,
            )
            error?.let { Text(it, color = WiwyOrange) }
            // The busy flag both disables the button and is checked in onClick, so repeated taps
            // start only one refresh while one is in flight.
            WiwyAction(
                label = if (busy) "Espera…" else "Comenzar",
                onClick = {
                    if (busy) return@WiwyAction
                    busy = true
                    error = null
                    scope.launch {
                        // The refresh runs on the IO dispatcher to keep the UI thread free; the
                        // state updates after withContext happen back on the composition's
                        // dispatcher.
                        val state = withContext(Dispatchers.IO) {
                            WiwyVerifyResult(WiwyAppGraph.entitlement.refresh(status = WiwyVerifyStatus.ACTIVE))
                        }
                        // A null result shows a connection message instead of the verification
                        // banner; busy is reset on either outcome so the user can retry.
                        if (state != null) WiwyBillingBanner.presentVerification(state) else error = "No se pudo conectar."
                        busy = false
                    }
                },
                enabled = !busy,
            )
        }
    }
}
