/*
 * Shows a Settings row with the Spotify logo, whether a Canvas token is stored, and a button that
 * opens a token dialog. The dialog edits a text state seeded from DesktopSpotifyCanvas.token().
 * Its confirm button runs a SpotifyCanvasDialogSave, which calls desktopSpotifyCanvasDialogSave
 * with that state. That call trims the text, passes it to DesktopSpotifyCanvas::saveToken, and
 * then closes the dialog.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.valdetec.sharedui.resources.Res
import com.music.valdetec.sharedui.resources.spotify_logo
import org.jetbrains.compose.resources.painterResource

/** Hands the token on (a blank one removes it) and closes the dialog. */
internal fun desktopSpotifyCanvasDialogSave(onSaved: (String) -> Unit, onDismiss: () -> Unit, token: MutableState<String>) {
    // Only the trimmed text is passed on, so " abc " is saved as "abc". The save runs before the
    // dialog closes.
    onSaved(token.value.trim())
    onDismiss()
}

/** The Settings row of Spotify Canvas: its token dialog, for the canvases Spotify has. */
@Composable
fun SpotifyCanvasRow() {
    var open by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(Res.drawable.spotify_logo), null, Modifier.size(24.dp))
        Text("Spotify Canvas: " + if (DesktopSpotifyCanvas.token() != null) "token guardado" else "sin token")
        TextButton(onClick = { open = true }) { Text("Token de Spotify Canvas") }
    }
    // The dialog is composed only while open is true. Cancelling, dismissing or saving all set it
    // back to false.
    if (open) SpotifyCanvasDialog(DesktopSpotifyCanvas::saveToken) { open = false }
}

@Composable
private fun SpotifyCanvasDialog(onSaved: (String) -> Unit, onDismiss: () -> Unit) {
    // Remembered only while the dialog is shown. Each new opening reads the stored token again, or
    // starts empty if none is stored.
    val token = remember { mutableStateOf(DesktopSpotifyCanvas.token().orEmpty()) }
    // The confirm button gets an object that holds the token state itself, so a click saves the
    // text as it is at that moment.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Image(painterResource(Res.drawable.spotify_logo), null, Modifier.size(32.dp)) },
        title = { Text("Token de Spotify Canvas") },
        text = { OutlinedTextField(token.value, { token.value = it }, label = { Text("Token") }, singleLine = true) },
        confirmButton = { TextButton(onClick = SpotifyCanvasDialogSave(onSaved, onDismiss, token)) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
