/*
 * Provides two shared Compose pieces of the desktop UI. One is a song context menu that a page
 * opens through a handler it publishes in a shared slot. The other is a single dialog that serves
 * creating, renaming or deleting a playlist, or adding a song to one. Menus are lists of label and
 * action pairs. The dialog picks its mode from the overlay flags, hands every choice back through
 * callbacks, and owns only the typed name and the chosen privacy.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.model.PlaylistPrivacy
import androidx.compose.ui.graphics.Color
import com.music.bitchord.data.model.Song

/** One entry of a menu: its words and what it does. */
internal typealias DesktopMenuEntry = Pair<String, () -> Unit>

/**
 * The song menu of the page on show ([page]): while it shows, [pageMenu] keeps the handler that opens the menu at the
 * pointer with the [entries] for the song handed to it.
 */
@Composable
internal fun PageSongMenu(pageMenu: MutableState<((Song) -> Unit)?>, page: Any?, entries: (Song) -> List<DesktopMenuEntry>) {
    // The song whose menu is open; null keeps the menu closed.
    var song by remember { mutableStateOf<Song?>(null) }
    // Keyed on page, so a new page closes any open menu and publishes a fresh handler.
    DisposableEffect(page) {
        song = null
        val handler: (Song) -> Unit = { song = it }
        pageMenu.value = handler
        // Clears the slot only while it still holds this handler, so it never removes one that
        // another menu has since put there.
        onDispose { if (pageMenu.value === handler) pageMenu.value = null }
    }
    CursorDropdownMenu(song != null, { song = null }, modifier = Modifier.background(Color(0xFF282828))) {
        // Each item closes the menu before running its action.
        song?.let(entries).orEmpty().forEach { (label, action) ->
            DropdownMenuItem(
                text = { Text(label) }, onClick = { song = null; action() },
                colors = MenuDefaults.itemColors(textColor = Color.White),
            )
        }
    }
}

/**
 * mapOf keeps insertion order, so the chips read private, unlisted, public.
 */
private val privacyLabels = mapOf(PlaylistPrivacy.PRIVATE to "Privada", PlaylistPrivacy.UNLISTED to "Oculta", PlaylistPrivacy.PUBLIC to "Pública")

/**
 * The playlist dialog on show: creating, renaming or deleting a playlist as [overlays] says, else adding [target] to
 * one of [playlists] or a new one. [busy] shows the spinner in place of the confirm button, [error] above the buttons.
 */
@Composable
internal fun PlaylistDialogs(
    overlays: DesktopOverlays,
    target: Song?,
    playlists: List<DesktopPlaylist>,
    openTitle: String?,
    busy: Boolean,
    error: String?,
    onAdd: (DesktopPlaylist) -> Unit,
    onCreate: (String, PlaylistPrivacy) -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Starts over whenever either flag changes: the current title when renaming, empty otherwise.
    // Picking Nueva lista from the add list flips createPlaylist and so clears the name.
    var name by remember(overlays.createPlaylist, overlays.renamePlaylist) { mutableStateOf(if (overlays.renamePlaylist) openTitle.orEmpty() else "") }
    // Goes back to private each time the create flag changes.
    var privacy by remember(overlays.createPlaylist) { mutableStateOf(PlaylistPrivacy.PRIVATE) }
    // The flags are checked in this order, so create wins over rename and rename over delete. With
    // no flag set and no target, the dialog is not shown at all. A null confirm marks the add
    // mode.
    val (title, confirm) = when {
        overlays.createPlaylist -> "Nueva lista" to DesktopMenuEntry("Crear") { onCreate(name, privacy) }
        overlays.renamePlaylist -> "Cambiar nombre" to DesktopMenuEntry("Guardar") { onRename(name) }
        overlays.deletePlaylist -> "¿Eliminar «${openTitle.orEmpty()}»?" to DesktopMenuEntry("Eliminar", onDelete)
        target != null -> "Añadir a la lista" to null
        else -> return
    }
    // While busy, the confirm button is replaced by the spinner. Otherwise it is always enabled
    // for delete, and for create or rename only once the name has non-blank text.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (overlays.createPlaylist || overlays.renamePlaylist) {
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nombre") })
                }
                if (overlays.createPlaylist) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    privacyLabels.forEach { (value, label) -> FilterChip(privacy == value, { privacy = value }, { Text(label) }) }
                }
                // In add mode, the first row turns the dialog into the create form, since
                // createPlaylist is checked first; the other rows call onAdd. Keys are playlist
                // ids, which LazyColumn needs to be distinct.
                if (confirm == null) LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    item {
                        Row(Modifier.fillMaxWidth().clickable { overlays.createPlaylist = true }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            DesktopAppLambdas.newPlaylistIcon()
                            Text("Nueva lista", modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                    items(playlists, key = { it.id }) { playlist ->
                        Text(playlist.title, modifier = Modifier.fillMaxWidth().clickable { onAdd(playlist) }.padding(10.dp))
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (busy) DesktopAppLambdas.smallSpinner()
            else if (confirm != null) TextButton(onClick = confirm.second, enabled = overlays.deletePlaylist || name.isNotBlank()) { Text(confirm.first) }
        },
        dismissButton = { TextButton(onClick = onClose, content = DesktopAppLambdas.cancelLabel) },
    )
}
