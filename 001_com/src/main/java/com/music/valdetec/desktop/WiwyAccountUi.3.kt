package com.music.valdetec.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
fun WiwyAccountPanel(required: Boolean) {
    val scope = rememberCoroutineScope()
    // Collected as state so the panel recomposes whenever the account values change.
    val session by WiwyAccount.session.collectAsState()
    val premium by WiwyAccount.premium.collectAsState()
    val expiry by WiwyAccount.expiry.collectAsState()
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Full-window black backdrop with the panel centered on it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
    Column(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(28.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Close button, only when the panel isn't required.
        if (!required) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                IconButton(onClick = { WiwyAccount.setShowAccount(false) }) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
            }
        }

        Image(painterResource(Res.drawable.wiwymusic_logo), contentDescription = "WiwyMusic",
            modifier = Modifier.size(110.dp))
        Text("Mi cuenta WiwyMusic", fontSize = 27.sp, fontWeight = FontWeight.Bold)

        Text(session?.email ?: "", color = Color.Gray)
        Text(
            if (premium) "Premium activo" else "Activa WiwyMusic Premium",
            color = WiwyOrange, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        if (premium) {
            // A premium account with a null expiry is treated as lifetime access.
            val days = expiry?.let {
                // If the expiry string isn't an ISO-8601 instant, Instant.parse throws and the raw
                // value is shown after "Vigencia:" instead.
                runCatching {
                    val secs = java.time.Instant.parse(it).epochSecond -
                        java.time.Instant.now().epochSecond
                    // Negative remaining time is clamped to zero and partial days round up, so
                    // 90000 s left gives ceil(1.04) = 2 days and a past expiry shows "0 días
                    // restantes".
                    val d = kotlin.math.ceil(maxOf(secs, 0) / 86400.0).toInt()
                    "$d días restantes"
                }.getOrDefault("Vigencia: $it")
            } ?: "Acceso de por vida"
            Text(days, color = Color.LightGray)
        } else {
            Text("Necesitas acceso Premium para entrar a la música.", color = Color.Gray)
        }
        WiwyField("Código Premium", code, { code = it })
        WiwyAction(
            if (busy) "Verificando…" else "Canjear código",
            {
                // Set before launching so both buttons disable on the next recomposition, which
                // keeps a second request from starting while one is pending.
                busy = true
                scope.launch {
                    // Each result replaces the previous message; a null result clears it.
                    message = WiwyAccount.redeemCode(code)
                    busy = false
                }
            },
            enabled = !busy && code.isNotBlank()
        )
        OutlinedButton(
            onClick = {
                busy = true
                scope.launch {
                    message = WiwyAccount.refresh()
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            border = BorderStroke(1.dp, WiwyOrange)
        ) { Text("Actualizar estado") }
        message?.let { Text(it, color = WiwyOrange) }
        // When the panel is required there is no close button, so signing out is the only way to
        // leave it.
        if (required) {
            WiwyAction(
                "Cerrar sesión",
                { scope.launch { WiwyAccount.signOut() } },
                enabled = !busy
            )
        }
    }
    }
}
