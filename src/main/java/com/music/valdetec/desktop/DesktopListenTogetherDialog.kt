/*
 * Gives listen-together two Compose entry points: a title-bar button that reflects
 * DesktopListenTogether's state and opens the dialog, and the dialog itself. The dialog shows the
 * current party when there is one, and otherwise offers create, preview and join. Both read the
 * party only from the object's flows. The dialog keeps its form fields, the preview, a busy flag
 * and an error text, and hands them to the actions it launches. Each time it opens it asks for the
 * idle server's health.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.valdetec.data.listentogether.JamInvite
import com.music.valdetec.data.listentogether.PartyPreview
import com.music.valdetec.desktop.DesktopListenTogether.Connection
import kotlinx.coroutines.launch

/** The title bar's listen-together control: outside a party its name, in one the code and member count (dimmed unless live). */
@Composable
fun DesktopListenTogetherBadge() {
    val state by DesktopListenTogether.state.collectAsState()
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) {
        // In a party the label reads like Fiesta ABC123 · 3, dimmed to 45% white while the
        // connection is not live.
        Text(
            if (state.inParty) "Fiesta ${state.code} · ${state.members.size}" else "Escuchar juntos",
            color = if (!state.inParty || state.connection == Connection.LIVE) Color.White else Color.White.copy(alpha = 0.45f),
        )
    }
    // The dialog exists only while open is true, so its form fields start empty each time it
    // opens.
    if (open) DesktopListenTogetherDialog { open = false }
}

/**
 * Known actions get a phrase; any other action is shown exactly as received.
 */
private fun activityText(action: String) = when (action) {
    "join" -> "se unió"
    "leave" -> "salió"
    "intent" -> "cambió la música"
    else -> action
}

/** Creates, previews, joins and leaves parties; in a party it shows the invite, the members and what they did. */
@Composable
fun DesktopListenTogetherDialog(onDismiss: () -> Unit) {
    val state by DesktopListenTogether.state.collectAsState()
    val activity by DesktopListenTogether.activity.collectAsState()
    val health by DesktopListenTogether.health.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val nickname = remember { mutableStateOf("") }
    // Starts at 4, and the buttons keep it between 2 and 10: minus is disabled at 2 and plus at
    // 10.
    val maxMembers = remember { mutableStateOf(4) }
    var autoplay by remember { mutableStateOf(true) }
    val code = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<PartyPreview?>(null) }
    // Runs once per opening; resolveIdleServer reuses an answer younger than a minute.
    LaunchedEffect(Unit) { DesktopListenTogether.resolveIdleServer() }
    // Marks the dialog busy and clears the last error before the action starts. It never clears
    // busy itself, which is why each action receives the busy state. The scope belongs to the
    // dialog, so closing it cancels an action still running.
    fun run(action: suspend () -> Unit) {
        busy.value = true
        localError.value = null
        scope.launch { action() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Escuchar juntos") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val partyCode = state.code
                // The view is chosen by the code alone, so a resumed party shows here even while
                // still connecting.
                if (partyCode != null) {
                    val link = JamInvite.url(partyCode)
                    Text("Código: $partyCode")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(link)
                        TextButton(onClick = { DesktopExternalLinks.copy(link) }) { Text("Copiar") }
                    }
                    Text(
                        when (state.connection) {
                            Connection.LIVE -> "Conectado"
                            Connection.RECONNECTING -> "Reconectando…"
                            else -> "Conectando…"
                        },
                    )
                    Text("Personas (${state.members.size})")
                    state.members.forEach { Text(it.displayName + if (it.isHost) " (anfitrión)" else "") }
                    if (activity.isNotEmpty()) {
                        HorizontalDivider()
                        // Shows the five newest of the up to 20 entries the object keeps.
                        activity.takeLast(5).forEach { Text("${it.by} ${activityText(it.action)}") }
                    }
                    Button(enabled = !busy.value, onClick = { run { leavePartyFromDialog(busy) } }) { Text("Salir") }
                } else {
                    OutlinedTextField(nickname.value, { nickname.value = it }, label = { Text("Tu nombre") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Personas: ${maxMembers.value}", Modifier.width(110.dp))
                        TextButton(enabled = maxMembers.value > 2, onClick = { maxMembers.value-- }) { Text("−") }
                        TextButton(enabled = maxMembers.value < 10, onClick = { maxMembers.value++ }) { Text("+") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(autoplay, { autoplay = it })
                        Text("Reproducción automática")
                    }
                    // autoplay goes in as a plain value; the other fields go in as states the
                    // action can read and write.
                    Button(enabled = !busy.value, onClick = { run { createPartyFromDialog(autoplay, nickname, maxMembers, localError, busy) } }) {
                        Text("Crear")
                    }
                    HorizontalDivider()
                    OutlinedTextField(code.value, { code.value = it }, label = { Text("Código o enlace") }, singleLine = true)
                    Button(enabled = !busy.value, onClick = { run { previewPartyFromDialog(code, preview, localError, busy) } }) { Text("Ver") }
                    // The join button appears only once a preview has been found.
                    preview.value?.let { found ->
                        Text("Fiesta ${found.code} · ${found.members.size}/${found.maxMembers}")
                        found.members.forEach { Text(it.displayName + if (it.isHost) " (anfitrión)" else "") }
                        Button(enabled = !busy.value, onClick = { run { joinPartyFromDialog(preview, nickname, localError, busy) } }) { Text("Unirse") }
                    }
                    HorizontalDivider()
                    ServerHealthRow(health)
                }
                // Errors show in both views, below everything else.
                localError.value?.let { Text(it, color = Color(0xFFFF6B6B)) }
            }
        },
    )
}

@Composable
private fun ServerHealthRow(health: DesktopListenTogether.ServerHealth?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            when (health?.ok) {
                true -> "Servidor disponible"
                false -> "El servidor no responde"
                null -> "Comprobando el servidor…"
            },
        )
        // refreshServerHealthAction is called on each composition, and its result is the click
        // handler.
        TextButton(onClick = refreshServerHealthAction()) { Text("Actualizar") }
    }
}
