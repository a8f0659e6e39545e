/*
 * Draws the settings section for Last.fm, ListenBrainz and Discord, along with their sub-pages.
 * The section's rows set overlays.settingsPage to one of three page keys, and ScrobbleSettingsPage
 * picks the page from that key. Each page reads its values from DesktopScrobbleSettings or
 * DesktopDiscordSettings as state and passes remembered setter objects to its switches and fields.
 * The sign-in and token dialogs open through flags on DesktopOverlays and share one dialog
 * builder, ScrobbleDialog, whose field states live only while the dialog is shown.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import com.music.valdetec.desktop.DiscordRpcSetEnabled
import com.music.valdetec.desktop.DiscordSettingsSetActivityName
import com.music.valdetec.desktop.DiscordSettingsSetActivityType
import com.music.valdetec.desktop.DiscordSettingsSetAdvancedMode
import com.music.valdetec.desktop.DiscordSettingsSetButton1Text
import com.music.valdetec.desktop.DiscordSettingsSetButton1Visible
import com.music.valdetec.desktop.DiscordSettingsSetButton2Text
import com.music.valdetec.desktop.DiscordSettingsSetButton2Visible
import com.music.valdetec.desktop.DiscordSettingsSetStatus
import com.music.valdetec.desktop.DiscordSettingsSetUseDetails
import com.music.valdetec.desktop.DiscordTokenDialogSave
import com.music.valdetec.desktop.LastfmLoginDialogSubmit
import com.music.valdetec.desktop.ListenBrainzTokenDialogSave
import com.music.valdetec.desktop.ScrobbleSettingsSetLastfmNowPlaying
import com.music.valdetec.desktop.ScrobbleSettingsSetLastfmPrimaryArtistOnly
import com.music.valdetec.desktop.ScrobbleSettingsSetLastfmScrobble
import com.music.valdetec.desktop.ScrobbleSettingsSetListenBrainzPrimaryArtistOnly

/**
 * These are the page keys that the section's rows write to overlays.settingsPage and that
 * ScrobbleSettingsPage matches.
 */
const val SETTINGS_LASTFM = "lastfm"
const val SETTINGS_LISTENBRAINZ = "listenbrainz"
const val SETTINGS_DISCORD = "discord"

/** The settings section of Last.fm, ListenBrainz and Discord: a row each, which opens its page. */
@Composable
internal fun ScrobbleSettingsRows(overlays: DesktopOverlays) {
    val lastfm by DesktopScrobbleSettings.lastfmName.collectAsState()
    val listenBrainz by DesktopScrobbleSettings.listenBrainzToken.collectAsState()
    val discord by DesktopDiscordSettings.userInfo.collectAsState()
    SettingsSection("Scrobbling y Discord")
    // An empty account name reads as "Sin conectar"; a signed-in account shows its name.
    SettingsRow(Icons.Rounded.Album, "Last.fm", lastfm.ifEmpty { "Sin conectar" }) { overlays.settingsPage = SETTINGS_LASTFM }
    // Only whether a token is kept is shown, never the token's text.
    SettingsRow(Icons.Rounded.Headphones, "ListenBrainz", if (listenBrainz.isEmpty()) "Sin conectar" else "Token guardado") { overlays.settingsPage = SETTINGS_LISTENBRAINZ }
    // With no Discord user info, the row reads as not connected.
    SettingsRow(Icons.Rounded.SportsEsports, "Discord", discord?.name ?: "Sin conectar") { overlays.settingsPage = SETTINGS_DISCORD }
}

/** The sub-page of this section that [page] names. */
@Composable
internal fun ScrobbleSettingsPage(overlays: DesktopOverlays, page: String?) {
    // This when has no else branch, so null or any other key draws nothing.
    when (page) {
        SETTINGS_LASTFM -> LastfmPage(overlays)
        SETTINGS_LISTENBRAINZ -> ListenBrainzPage(overlays)
        SETTINGS_DISCORD -> DiscordPage(overlays)
    }
}

@Composable
private fun LastfmPage(overlays: DesktopOverlays) {
    val settings = DesktopScrobbleSettings
    val name by settings.lastfmName.collectAsState()
    val scrobble by settings.lastfmScrobble.collectAsState()
    val nowPlaying by settings.lastfmNowPlaying.collectAsState()
    val primary by settings.lastfmPrimaryArtistOnly.collectAsState()
    // The account row only raises the login flag; the dialog below is drawn while that flag stays
    // set.
    SettingsRow(Icons.Rounded.Person, "Cuenta de Last.fm", name.ifEmpty { "Iniciar sesión" }) { overlays.lastfmLogin = true }
    // remember builds each setter once while the page stays in composition, so the switch gets the
    // same callback on every recomposition.
    SettingsSwitchRow("Hacer scrobbling", "Envía cada canción escuchada a tu perfil", scrobble, remember { ScrobbleSettingsSetLastfmScrobble(settings) })
    SettingsSwitchRow("Escuchando ahora", "Muestra en Last.fm la canción que suena", nowPlaying, remember { ScrobbleSettingsSetLastfmNowPlaying(settings) })
    SettingsSwitchRow("Solo el artista principal", "Envía solo el primer artista acreditado", primary, remember { ScrobbleSettingsSetLastfmPrimaryArtistOnly(settings) })
    // These states are remembered inside the if, so they leave composition when the dialog closes,
    // and each opening starts with empty fields and no error.
    if (overlays.lastfmLogin) {
        val scope = rememberCoroutineScope()
        val busy = remember { mutableStateOf(false) }
        val username = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        // Clearing the flag removes the dialog and, with it, the states above.
        val dismiss = { overlays.lastfmLogin = false }
        // The username is shown as typed and the password is masked; the submit object receives
        // the same busy and error states that the dialog displays.
        ScrobbleDialog("Iniciar sesión en Last.fm", listOf(Triple("Usuario", username, false), Triple("Contraseña", password, true)), busy.value, error.value,
            remember { LastfmLoginDialogSubmit(scope, busy, username, password, error, dismiss) }, dismiss)
    }
}

@Composable
private fun ListenBrainzPage(overlays: DesktopOverlays) {
    val settings = DesktopScrobbleSettings
    val token by settings.listenBrainzToken.collectAsState()
    val primary by settings.listenBrainzPrimaryArtistOnly.collectAsState()
    // Tapping this row raises the token flag that shows the dialog below.
    SettingsRow(Icons.Rounded.Key, "Token de usuario", if (token.isEmpty()) "Añadir token" else "Token guardado") { overlays.listenBrainzToken = true }
    SettingsSwitchRow("Solo el artista principal", "Envía solo el primer artista acreditado", primary, remember { ScrobbleSettingsSetListenBrainzPrimaryArtistOnly(settings) })
    if (overlays.listenBrainzToken) {
        // The field starts from the kept token when the dialog opens; later changes to the token
        // do not reset it while the dialog stays open.
        val field = remember { mutableStateOf(token) }
        val dismiss = { overlays.listenBrainzToken = false }
        // Busy is fixed at false and the error is empty, so this dialog never shows a spinner or a
        // message.
        ScrobbleDialog("Token de ListenBrainz", listOf(Triple("Token", field, true)), false, "", remember { ListenBrainzTokenDialogSave(dismiss, field) }, dismiss)
    }
}

@Composable
private fun DiscordPage(overlays: DesktopOverlays) {
    val settings = DesktopDiscordSettings
    val user by settings.userInfo.collectAsState()
    val enabled by settings.enabled.collectAsState()
    val advanced by settings.advancedMode.collectAsState()
    SettingsRow(Icons.Rounded.Key, "Token de Discord", user?.name ?: "Añadir token") { overlays.discordToken = true }
    // This switch goes to DesktopDiscordRpc, not to the settings object that the other rows use.
    SettingsSwitchRow("Mostrar lo que escuchas", "Tu estado de Discord muestra la canción que suena", enabled, remember { DiscordRpcSetEnabled(DesktopDiscordRpc) })
    SettingsSwitchRow("Modo avanzado", "Nombre, tipo, estado, detalles y botones", advanced, remember { DiscordSettingsSetAdvancedMode(settings) })
    // Turning advanced mode off hides these rows; this page does not touch their values.
    if (advanced) {
        SettingsTextRow("Nombre de la actividad", settings.activityName.collectAsState().value, remember { DiscordSettingsSetActivityName(settings) })
        // Each choice pairs a stored value with its label, and the setter gets the stored value.
        SettingsChoiceRow("Tipo", settings.activityType.collectAsState().value,
            listOf("listening" to "Escuchando", "playing" to "Jugando", "watching" to "Viendo", "competing" to "Compitiendo"), remember { DiscordSettingsSetActivityType(settings) })
        SettingsChoiceRow("Estado", settings.status.collectAsState().value,
            listOf("online" to "En línea", "idle" to "Ausente", "dnd" to "No molestar", "invisible" to "Invisible"), remember { DiscordSettingsSetStatus(settings) })
        SettingsSwitchRow("Detalles", "Título y artista de la canción", settings.useDetails.collectAsState().value, remember { DiscordSettingsSetUseDetails(settings) })
        SettingsSwitchRow("Botón 1", "Enlace a la canción", settings.button1Visible.collectAsState().value, remember { DiscordSettingsSetButton1Visible(settings) })
        SettingsTextRow("Texto del botón 1", settings.button1Text.collectAsState().value, remember { DiscordSettingsSetButton1Text(settings) })
        SettingsSwitchRow("Botón 2", "Enlace a WiwyMusic", settings.button2Visible.collectAsState().value, remember { DiscordSettingsSetButton2Visible(settings) })
        SettingsTextRow("Texto del botón 2", settings.button2Text.collectAsState().value, remember { DiscordSettingsSetButton2Text(settings) })
    }
    if (overlays.discordToken) {
        val scope = rememberCoroutineScope()
        val busy = remember { mutableStateOf(false) }
        // Unlike the ListenBrainz dialog, the Discord field starts empty each time the dialog
        // opens, so it never shows a kept token.
        val token = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        val dismiss = { overlays.discordToken = false }
        ScrobbleDialog("Token de Discord", listOf(Triple("Token", token, true)), busy.value, error.value,
            remember { DiscordTokenDialogSave(scope, busy, token, error, dismiss) }, dismiss)
    }
}

@Composable
private fun SettingsTextRow(label: String, value: String, onChange: (String) -> Unit) {
    // Shows exactly the value passed in and reports each edit to onChange, so the text only
    // changes once the caller feeds the new value back.
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
}

@Composable
private fun SettingsChoiceRow(title: String, value: String, choices: List<Pair<String, String>>, onChoose: (String) -> Unit) {
    // Each choice row keeps its own open flag for its menu.
    var open by remember { mutableStateOf(false) }
    Box {
        // Shows the label that matches the current value: "dnd" shows "No molestar", while a value
        // with no entry, such as "away", shows as it is.
        SettingsRow(Icons.Rounded.SportsEsports, title, choices.firstOrNull { it.first == value }?.second ?: value) { open = true }
        DropdownMenu(open, { open = false }) {
            // Picking an item passes its stored key, not its label, and closes the menu.
            choices.forEach { (key, label) -> DropdownMenuItem({ Text(label) }, { onChoose(key); open = false }) }
        }
    }
}

/** A dialog of text [fields] (label, state, hidden) that [onSubmit] sends; busy shows a spinner, and the error shows under the fields. */
@Composable
private fun ScrobbleDialog(
    title: String,
    fields: List<Triple<String, MutableState<String>, Boolean>>,
    busy: Boolean,
    error: String,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        // Escape closes the dialog alone: the page under it stays (the app's shortcuts act on the key's release).
        modifier = Modifier.onPreviewKeyEvent {
            // Only the release of Escape dismisses the dialog.
            if (it.key == Key.Escape && it.type == KeyEventType.KeyUp) onDismiss()
            // Returns true for both the press and the release of Escape, consuming them, and false
            // for every other key, which passes on to the fields.
            it.key == Key.Escape
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each triple holds a label, a text state and whether to mask the text; typing
                // writes straight into the caller's state.
                fields.forEach { (label, state, hidden) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true,
                        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None)
                }
                // The error line appears under the last field, and only when the error is
                // non-empty.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { if (busy) CircularProgressIndicator() else TextButton(onClick = onSubmit) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
