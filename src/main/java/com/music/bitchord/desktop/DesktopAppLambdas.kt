/*
 * Holds ready-made composable lambdas as fields of one object, so screens can pass them as slot
 * content (button labels, icons, list placeholders, settings blocks) instead of writing them
 * inline. Most are stateless Text or Icon slots, and many pass a string key plus a fallback text
 * to DesktopStrings.get. Two carry state: languageRow keeps a menu-open flag and collects
 * DesktopStrings.language, and cacheSettings keeps the cache limit and "cleared" confirmations in
 * remembered state while writing to DesktopMediaCache and DesktopArtworkCache. Because each field
 * is a val on an object, every caller receives the same lambda instance, while remembered state
 * still belongs to each place it is composed.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.bitchord.ui.icons.BitChordIcons
import kotlin.math.roundToInt
import com.music.valdetec.desktop.DesktopWindowButtons

/**
 * Fields are internal, so only this module can pass them as slot content.
 */
internal object DesktopAppLambdas {
    /**
     * The RowScope receiver lets this be passed where a row-scoped content slot is expected, such
     * as a Material3 button's content. Unlike the other labels, the text is a literal and is not
     * passed through DesktopStrings.
     */
    internal val updateAcceptText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aceptar",
            color = wiwyOrange
        )
    }

    internal val updateMessageTitle: @Composable () -> Unit = {
        Text(
            text = "Actualización de WiwyMusic"
        )
    }

    internal val updateAvailableTitle: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(
                key = "d_update_available",
                fallback = "Update available"
            )
        )
    }

    /**
     * Sized to 21 dp and tinted white. nextIconDefaultSize is the variant that leaves the size to
     * Icon's default.
     */
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.FastForward,
            contentDescription = DesktopStrings.get(key = "widget_next", fallback = "Siguiente"),
            modifier = Modifier.size(size = 21.dp),
            tint = Color.White
        )
    }

    /**
     * The headphones icon is shrunk to 19 dp and tinted with desktopSecondary, so it reads as
     * secondary to nearby controls.
     */
    internal val audioOutputIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Headphones,
            contentDescription = DesktopStrings.get(
                key = "audio_output",
                fallback = "Salida de audio"
            ),
            modifier = Modifier.size(size = 19.dp),
            tint = desktopSecondary
        )
    }

    /**
     * Fills whatever space the caller gives it and pins the window buttons to the start edge, 10
     * dp in, centred vertically.
     */
    internal val windowButtons: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            DesktopWindowButtons()
        }
    }

    /**
     * The LazyItemScope receiver means this can be used directly as the content of a lazy list
     * item. The text colour is desktopSecondary at 68 percent alpha, so the hint appears dimmer
     * than normal secondary text.
     */
    internal val noPlaylistsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Tus listas aparecerán aquí",
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 8.dp),
            color = desktopSecondary.copy(alpha = 0.68f),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Same icon, description and tint as nextIcon, but with no size modifier.
     */
    internal val nextIconDefaultSize: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.FastForward,
            contentDescription = DesktopStrings.get(key = "widget_next", fallback = "Siguiente"),
            tint = Color.White
        )
    }

    internal val `lambda$_1053330678`: @Composable () -> Unit = {
    }

    internal val `lambda$_368511248`: @Composable () -> Unit = {
    }

    /**
     * Shown as a lazy list item, so a history list can place its empty state inside the list
     * itself.
     */
    internal val emptyHistory: @Composable LazyItemScope.() -> Unit = {
        DesktopEmptyPage(
            icon = BitChordIcons.Clock,
            title = "Todavía no has reproducido nada",
            hint = "Songs you play will show up here."
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowBack,
            contentDescription = DesktopStrings.get(key = "back", fallback = "Volver")
        )
    }

    /**
     * Has no content description, so it is treated as decorative. languageRow uses it as the
     * trailing icon that marks the active language.
     */
    internal val checkMark: @Composable () -> Unit = {
        Icon(
            imageVector = BitChordIcons.Check,
            contentDescription = null
        )
    }

    /**
     * The menu-open flag is remembered per composition, so two placements of this row open and
     * close independently. chosen is collected from DesktopStrings.language, so a language change
     * from anywhere recomposes this row and moves the check mark.
     */
    internal val languageRow: @Composable () -> Unit = {
        var languageMenuOpen by remember { mutableStateOf(false) }
        val chosen by DesktopStrings.language.collectAsState()
        Box {
            // The trailing lambda is the row's click action. It only opens the menu, and the
            // subtitle shows the current label from DesktopStrings.languageLabel().
            SettingsRow(
                Icons.Rounded.Language,
                DesktopStrings.get(key = "app_language", fallback = "Idioma de la aplicación"),
                DesktopStrings.languageLabel()
            ) {
                languageMenuOpen = true
            }
            // Dismissing the menu, by clicking outside or pressing back, only clears the flag. It
            // leaves the language unchanged.
            DropdownMenu(
                expanded = languageMenuOpen,
                onDismissRequest = { languageMenuOpen = false }
            ) {
                // Compares each entry's tag with the collected value. For example, if chosen
                // equals the second entry's tag, only that entry gets checkMark and every other
                // entry gets null.
                DesktopStrings.available.forEach { language ->
                    // The currently selected language gets a check mark
                    val trailing = if (language.tag == chosen) checkMark else null
                    // Selecting an item first sets the language and then closes the menu. The
                    // check mark then updates through the collected language, not through anything
                    // stored here.
                    DropdownMenuItem(
                        text = { Text(language.label) },
                        onClick = {
                            DesktopStrings.setLanguage(language.tag)
                            languageMenuOpen = false
                        },
                        trailingIcon = trailing
                    )
                }
            }
        }
    }

    /**
     * limitMb is read from DesktopMediaCache.limitMb() only on first composition, because remember
     * has no keys. After that, the slider is its only source of change here. cleared starts as
     * null, which keeps the default subtitle on the clear-cache row.
     */
    internal val cacheSettings: @Composable () -> Unit = {
        var limitMb by remember { mutableStateOf(DesktopMediaCache.limitMb()) }
        var cleared by remember { mutableStateOf<String?>(null) }
        if (settingsRowVisible(DesktopStrings.get(key = "song_cache_limit", fallback = "Límite de caché de canciones"))) {
            // limitMb changes on every slider move, so both the description and the size text
            // below update live while dragging. The stored limit changes only when the drag
            // finishes.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
            ) {
                // Uses the same key and fallback as the visibility check above, so the check and
                // the heading use the same title text.
                Text(
                    text = DesktopStrings.get(key = "song_cache_limit", fallback = "Límite de caché de canciones"),
                    style = MaterialTheme.typography.bodyLarge
                )
                // Large limits (over 2 GB) get a disk space warning
                Text(
                    text = if (limitMb > 2048)
                        "Keeps up to ${formatCacheSize(limitMb)} of downloaded audio on disk. This can take a noticeable share of your free space."
                    else
                        "Conserva el audio descargado para búsquedas instantáneas y nuevas reproducciones",
                    color = desktopSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                // The limit is only persisted once the slider is released
                DesktopBareSlider(
                    limitMb.toFloat(),
                    { limitMb = it.roundToInt() },
                    Modifier.fillMaxWidth(),
                    128f..10240f,
                    18,
                    { DesktopMediaCache.setLimitMb(limitMb) }
                )
                // Shows the in-progress value. A drag position of 300.6 is rounded to 301 and
                // formatted by formatCacheSize. The limit stays within the slider range of 128 to
                // 10240.
                Text(
                    text = formatCacheSize(limitMb),
                    color = desktopSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        SettingsRow(
            Icons.Rounded.DeleteSweep,
            "Borrar caché de canciones",
            cleared ?: "Libera espacio usado por el audio descargado"
        ) {
            // The media cache is cleared synchronously from the click handler, before the
            // confirmation text is set.
            DesktopMediaCache.clear()
            // Setting a non-null string replaces the default subtitle. It stays until this
            // composable leaves the composition, even if the user clicks the row again.
            cleared = "Caché de canciones borrada"
        }
        var imagesCleared by remember { mutableStateOf(false) }
        SettingsRow(
            Icons.Rounded.DeleteSweep,
            "Borrar caché de imágenes",
            if (imagesCleared) "Caché de imágenes borrada" else "Libera espacio usado por las portadas"
        ) {
            // Artwork is cleared separately from audio, so clearing one cache leaves the other
            // untouched.
            DesktopArtworkCache.clear()
            // A boolean is enough here, because the confirmation text is fixed in the subtitle
            // expression above.
            imagesCleared = true
        }
    }

    /**
     * This and the other row-scoped labels below (save, remove, cancel) fit row-scoped button
     * content slots.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = DesktopStrings.get(key = "done", fallback = "Listo")
        )
    }

    /**
     * The arrow icons have fixed English descriptions and do not go through DesktopStrings.
     */
    internal val moveEarlierIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowUp,
            contentDescription = "Move source earlier"
        )
    }

    internal val moveLaterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = "Move source later"
        )
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = DesktopStrings.get(key = "save", fallback = "Guardar")
        )
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = DesktopStrings.get(key = "remove", fallback = "Quitar")
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = DesktopStrings.get(key = "cancel", fallback = "Cancelar")
        )
    }

    internal val addonUrlLabel: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(
                key = "d_addon_url",
                fallback = "URL del complemento"
            )
        )
    }

    /**
     * A literal example URL shown only as a placeholder hint. It is not localised.
     */
    internal val addonUrlPlaceholder: @Composable () -> Unit = {
        Text(
            text = "https://example.com/addon"
        )
    }

    internal val sourceNameLabel: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(
                key = "d_name_optional",
                fallback = "Nombre (opcional)"
            )
        )
    }

    internal val sourceNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(
                key = "d_my_music_source",
                fallback = "Mi fuente de música"
            )
        )
    }

    internal val downloadAllText: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(key = "download_all", fallback = "Descargar todo")
        )
    }

    /**
     * This and the share, rename and delete icons below have no content description, so they are
     * treated as decorative.
     */
    internal val downloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = BitChordIcons.Download,
            contentDescription = null
        )
    }

    internal val shareText: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(key = "share", fallback = "Compartir")
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null
        )
    }

    internal val renameText: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(key = "rename", fallback = "Cambiar nombre")
        )
    }

    internal val renameIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = null
        )
    }

    internal val deleteText: @Composable () -> Unit = {
        Text(
            text = DesktopStrings.get(key = "delete", fallback = "Eliminar")
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = null
        )
    }

    /**
     * Reduced to 18 dp and tinted desktopSecondary, matching addToPlaylistIcon below.
     */
    internal val removeFromPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.RemoveCircleOutline,
            contentDescription = DesktopStrings.get(
                key = "d_remove_from_playlist",
                fallback = "Quitar de la lista"
            ),
            modifier = Modifier.size(size = 18.dp),
            tint = desktopSecondary
        )
    }

    internal val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = BitChordIcons.Plus,
            contentDescription = DesktopStrings.get(
                key = "add_to_playlist",
                fallback = "Añadir a la lista"
            ),
            modifier = Modifier.size(size = 18.dp),
            tint = desktopSecondary
        )
    }

    /**
     * No progress value is passed, so the indicator is indeterminate. A 2 dp stroke on a 20 dp box
     * keeps it small enough for inline use.
     */
    internal val smallSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(size = 20.dp),
            color = desktopAccent,
            strokeWidth = 2.dp
        )
    }

    /**
     * Uses the same icon and description key as addToPlaylistIcon, but with no size modifier, so
     * it renders at Icon's default size.
     */
    internal val newPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = BitChordIcons.Plus,
            contentDescription = DesktopStrings.get(
                key = "add_to_playlist",
                fallback = "Añadir a la lista"
            ),
            tint = desktopSecondary
        )
    }
}
