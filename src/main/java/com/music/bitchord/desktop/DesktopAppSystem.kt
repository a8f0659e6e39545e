package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.valdetec.desktop.DesktopLoginItem
import com.music.valdetec.desktop.DesktopMacLoginItem
import com.music.valdetec.desktop.DesktopMacUpdater
import com.music.valdetec.desktop.WiwyProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shown while an update is offered or a manual check has something to say; Aceptar installs the update. */
@Composable
internal fun DesktopUpdateDialog(
    availableUpdate: MutableState<DesktopUpdateChecker.UpdateInfo?>,
    updateMessage: MutableState<String?>,
    macUpdateJob: MutableState<Job?>,
    scope: CoroutineScope,
    onExit: () -> Unit,
) {
    val update = availableUpdate.value
    val message = updateMessage.value
    if (update == null && message == null) return
    val installState by DesktopInstallerUpdater.state.collectAsState()
    val dismiss = {
        // A running install is cancelled and the updater reset, so the next offer shows no old error.
        macUpdateJob.value?.cancel()
        macUpdateJob.value = null
        DesktopInstallerUpdater.reset()
        availableUpdate.value = null
        updateMessage.value = null
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (update == null) dismiss()
                    else if (macUpdateJob.value == null) macUpdateJob.value = scope.launch { installDesktopUpdate(update, onExit, macUpdateJob) }
                },
                content = DesktopAppLambdas.updateAcceptText,
            )
        },
        title = if (update != null) DesktopAppLambdas.updateAvailableTitle else DesktopAppLambdas.updateMessageTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(update?.let { "WiwyMusic ${it.version}" } ?: message.orEmpty())
                when (val state = installState) {
                    is DesktopMacUpdater.State.Downloading -> if (update != null) WiwyProgress(state.fraction)
                    is DesktopMacUpdater.State.Failed -> if (update != null) Text(state.message, color = Color(0xFFFF6B6B))
                    else -> Unit
                }
            }
        },
    )
}

/** Launch at login: on when requested, off where the system offers none; a pending approval opens the system's settings. */
@Composable
internal fun LaunchAtLoginRow() {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<DesktopMacLoginItem.Status?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // status() may run reg.exe, so it stays off the UI thread like setEnabled.
    LaunchedEffect(Unit) { status = withContext(Dispatchers.IO) { DesktopLoginItem.status() } }
    val current = status
    val value = when (current) {
        null -> "…"
        DesktopMacLoginItem.Status.ENABLED -> "Activado"
        DesktopMacLoginItem.Status.DISABLED -> "Desactivado"
        DesktopMacLoginItem.Status.REQUIRES_APPROVAL -> "Pendiente de aprobación: abre los ajustes del sistema"
        DesktopMacLoginItem.Status.NOT_FOUND -> "No se encontró la app instalada"
        DesktopMacLoginItem.Status.UNAVAILABLE -> "No disponible en este sistema"
    }
    SettingsSwitchRow(
        DesktopStrings.get("launch_at_login", "Abrir WiwyMusic al iniciar sesión"), error ?: value, current?.requested == true,
        { on ->
            busy = true
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { DesktopLoginItem.setEnabled(on) } }
                    .onSuccess { status = it; error = null }
                    .onFailure { error = it.message ?: "No se pudo cambiar el inicio automático" }
                busy = false
            }
        },
        enabled = current != null && current != DesktopMacLoginItem.Status.UNAVAILABLE && !busy,
    )
    // macOS waits for the user's approval in its own settings.
    if (current == DesktopMacLoginItem.Status.REQUIRES_APPROVAL) {
        TextButton(onClick = DesktopLoginItem::openSystemSettings) { Text("Abrir ajustes del sistema", color = wiwyOrange) }
    }
}

/**
 * A LaunchedEffect keyed on what [keys] reads. It follows the state itself, so it runs on also while the window is
 * hidden to the tray, when the window's composition no longer recomposes (and so restarts no keyed effect).
 */
@Composable
internal fun LaunchedOnChange(keys: () -> Any?, block: suspend () -> Unit) {
    val currentKeys = rememberUpdatedState(keys)
    val currentBlock = rememberUpdatedState(block)
    LaunchedEffect(Unit) { snapshotFlow { currentKeys.value() }.collectLatest { currentBlock.value() } }
}
