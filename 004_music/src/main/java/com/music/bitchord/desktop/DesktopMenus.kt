package com.music.bitchord.desktop

import androidx.compose.foundation.background
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
    var song by remember { mutableStateOf<Song?>(null) }
    DisposableEffect(page) {
        song = null
        val handler: (Song) -> Unit = { song = it }
        pageMenu.value = handler
        onDispose { if (pageMenu.value === handler) pageMenu.value = null }
    }
    CursorDropdownMenu(song != null, { song = null }, modifier = Modifier.background(Color(0xFF282828))) {
        song?.let(entries).orEmpty().forEach { (label, action) ->
            DropdownMenuItem(
                text = { Text(label) }, onClick = { song = null; action() },
                colors = MenuDefaults.itemColors(textColor = Color.White),
            )
        }
    }
}
