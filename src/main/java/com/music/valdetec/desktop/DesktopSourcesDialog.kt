/*
 * Lists the music sources in a dialog where rows can be reordered, opened for editing, added or
 * removed, and opens a second dialog for a source's address and name. The list keeps two orders:
 * savedOrder, which was last written through DesktopSources.setOrder, and liveOrder, which is the
 * one drawn. Both reset from DesktopSources.order() whenever configs changes. Every row's drag
 * handler gets the same shared drag state objects, and reorderTargetSlot works out a drop slot
 * from measured heights, a start index and a total drag. The add/edit dialog identifies the typed
 * address, saves a DesktopSourceConfig, and runs a health check that writes into the same
 * sourceStatus map the list reads.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.music.bitchord.desktop.DesktopAppLambdas
import com.music.bitchord.desktop.DesktopSourceConfig
import com.music.bitchord.desktop.DesktopSourceKind
import com.music.bitchord.desktop.DesktopSources
import com.music.bitchord.desktop.DesktopStrings
import com.music.bitchord.desktop.checkSourceHealth
import com.music.bitchord.desktop.desktopAccent
import com.music.bitchord.desktop.desktopSecondary
import kotlinx.coroutines.launch

/**
 * The slot a dragged row lands in: as many of the other rows as have their centre above the dragged row's centre,
 * the rows measured ([heights]) in the order the drag began with.
 */
fun reorderTargetSlot(heights: List<Float>, startIndex: Int, totalDrag: Float): Int {
    // runningFold yields n+1 row tops starting at 0, and zip with heights drops the last one,
    // leaving one centre per row. For example, heights [40, 60, 40] give tops 0, 40, 100, 140 and
    // centres 20, 70, 120.
    val centres = heights.runningFold(0f) { top, h -> top + h }.zip(heights) { top, h -> top + h / 2 }
    val dragged = centres[startIndex] + totalDrag
    // The dragged row is skipped, so the result ranges from 0 to n-1. With the centres above,
    // startIndex 0 and totalDrag 80 move the centre to 100. Only row 1 (70) lies above it, so the
    // slot is 1. startIndex must be a valid index into heights.
    return centres.withIndex().count { (i, c) -> i != startIndex && c < dragged }
}

/** The music sources in their order, each with its status; arrows and dragging reorder them; Listo closes. */
@Composable
fun DesktopSourcesDialog(onDismiss: () -> Unit) {
    val configs by DesktopSources.configs.collectAsState()
    val youtubeEnabled by DesktopSources.youtubeEnabled.collectAsState()
    // Maps a source id to its status text, and each checkSourceHealth call fills in one entry.
    // Rows with no entry yet show the "checking" text.
    val sourceStatus = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The saved order, and the order shown while a row is dragged.
    val savedOrder = remember(configs) { mutableStateOf(DesktopSources.order()) }
    // Both orders are keyed by configs, so adding, editing or removing a source discards any
    // unsaved live order.
    val liveOrder = remember(configs) { mutableStateOf(DesktopSources.order()) }
    // These drag values are shared by every row's handler. Only one row can be marked as dragged
    // at a time.
    val dragged = remember { mutableStateOf<String?>(null) }
    val totalDrag = remember { mutableStateOf(0f) }
    val startOrder = remember { mutableStateOf(emptyList<String>()) }
    val startIndex = remember { mutableStateOf(0) }
    // Row heights in pixels, keyed by id and written by onSizeChanged, are the input a drop-slot
    // calculation needs.
    val heights = remember { mutableStateMapOf<String, Float>() }
    var editing by remember { mutableStateOf<DesktopSourceConfig?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Persists the order first and then sets both states. Because the new savedOrder.value is a
    // remember key, each row gets a fresh drag handler afterwards.
    val reorder: (List<String>) -> Unit = { DesktopSources.setOrder(it); savedOrder.value = it; liveOrder.value = it }
    // Runs once per opening and checks every config that exists then, one child coroutine each,
    // all in parallel. A source saved later is checked only by its own save path.
    LaunchedEffect(Unit) { DesktopSources.configs.value.forEach { launch { checkSourceHealth(it, sourceStatus) } } }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(560.dp).background(Color(0xFF1C1C1C), RoundedCornerShape(14.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(DesktopStrings.get("music_sources", "Fuentes de música"), color = Color.White)
            // Reading liveOrder here means the rows are redrawn in the live order while a drag is
            // in progress.
            val order = liveOrder.value
            // key(id) ties each row's remembered state, including its drag handler, to the source
            // rather than to its position.
            order.forEachIndexed { index, id -> key(id) {
                // An id with no matching config is drawn as the YouTube Music row: it has a fixed
                // name and text, a switch, and no edit click.
                val config = configs.firstOrNull { it.id == id }
                // Kept while a drag runs, so the gesture goes on as the rows move.
                val drag = remember(id, savedOrder.value) {
                    ReorderableSourceDragHandler(id, dragged, totalDrag, liveOrder, startOrder, startIndex, reorder, savedOrder.value, heights)
                }
                // The recorded height feeds the drag math. The dragged row gets a highlighted
                // background.
                Row(
                    Modifier.fillMaxWidth().onSizeChanged { heights[id] = it.height.toFloat() }
                        .background(if (dragged.value == id) Color(0xFF2A2A2A) else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable(enabled = config != null) { editing = config },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pointer input is keyed by id and the handler, so its gesture restarts
                    // only when a new handler is built after a saved order change.
                    Icon(
                        Icons.Rounded.DragIndicator, "Arrastrar", tint = desktopSecondary,
                        modifier = Modifier.padding(8.dp)
                            .pointerInput(id, drag),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(config?.name ?: "YouTube Music", color = Color.White)
                        Text(
                            if (config == null) DesktopStrings.get("youtube_source", "Catálogo de YouTube Music")
                            else sourceStatus.value[id] ?: DesktopStrings.get("checking", "Comprobando…"),
                            color = desktopSecondary,
                        )
                    }
                    if (config == null) Switch(youtubeEnabled, DesktopSources::setYoutubeEnabled)
                    // Removes the row and then inserts it one place earlier. For example, [a, b,
                    // c] at index 2 becomes [a, c, b]. The index > 0 check keeps the insert
                    // position from becoming -1.
                    IconButton(onClick = { reorder(order.toMutableList().apply { add(index - 1, removeAt(index)) }) }, enabled = index > 0, content = DesktopAppLambdas.moveEarlierIcon)
                    // After removal the list is one shorter, so adding at index + 1 moves the row
                    // one place later: [a, b, c] at index 0 becomes [b, a, c]. The enabled check
                    // rules this out for the last row.
                    IconButton(onClick = { reorder(order.toMutableList().apply { add(index + 1, removeAt(index)) }) }, enabled = index < order.size - 1, content = DesktopAppLambdas.moveLaterIcon)
                }
            } }
            Text(
                DesktopStrings.get("add_source", "Añadir fuente"), color = desktopAccent,
                modifier = Modifier.fillMaxWidth().clickable { adding = true }.padding(vertical = 10.dp, horizontal = 8.dp),
            )
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = DesktopAppLambdas.doneLabel)
        }
    }
    // With adding set, editing is null, so the dialog starts empty for a new source. Either way,
    // closing it clears both flags.
    if (adding || editing != null) {
        DesktopAddonDialog(editing, sourceStatus) { adding = false; editing = null }
    }
}

/** An addon's or module index's address and name; Guardar identifies the address first. */
@Composable
fun DesktopAddonDialog(config: DesktopSourceConfig?, sourceStatus: MutableState<Map<String, String>>, onDismiss: () -> Unit) {
    // The fields start from the edited config, or empty for a new one, and are remembered for as
    // long as the dialog is shown.
    var url by remember { mutableStateOf(config?.url.orEmpty()) }
    var name by remember { mutableStateOf(config?.name.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(480.dp).background(Color(0xFF1C1C1C), RoundedCornerShape(14.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = DesktopAppLambdas.addonUrlLabel, placeholder = DesktopAppLambdas.addonUrlPlaceholder, singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = DesktopAppLambdas.sourceNameLabel, placeholder = DesktopAppLambdas.sourceNamePlaceholder, singleLine = true)
            error?.let { Text(it, color = Color(0xFFFF6B6B)) }
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Remove appears only when an existing source is being edited.
                if (config != null) TextButton(onClick = { DesktopSources.remove(config.id); onDismiss() }, content = DesktopAppLambdas.removeLabel)
                TextButton(onClick = onDismiss, content = DesktopAppLambdas.cancelLabel)
                TextButton(enabled = !busy, content = DesktopAppLambdas.saveLabel, onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // An edited source keeps its id, while a new one gets an id from the
                        // current time in milliseconds.
                        val id = config?.id ?: "source-${System.currentTimeMillis()}"
                        // Only an addon or a module index produces a config. A blank name falls
                        // back to the manifest's name or to "Módulos". An unsupported format or a
                        // failed identification sets the error and yields null.
                        val saved = DesktopSourceFormats.identify(url).fold(
                            onSuccess = { format ->
                                when (format) {
                                    is DesktopDetectedFormat.Addon -> DesktopSourceConfig(id, DesktopSourceKind.ADDON, format.base, name.ifBlank { format.manifest.name })
                                    is DesktopDetectedFormat.ModuleIndex -> DesktopSourceConfig(id, DesktopSourceKind.MODULE, format.url, name.ifBlank { "Módulos" })
                                    is DesktopDetectedFormat.Unsupported -> { error = format.reason; null }
                                }
                            },
                            onFailure = { error = it.message ?: it.toString(); null },
                        )
                        // busy is cleared before the outcome is checked, so after an error the
                        // dialog stays open with the message shown and Save enabled again.
                        busy = false
                        if (saved != null) {
                            DesktopSources.save(saved)
                            // The new or edited source's status is written into the shared map
                            // before the dialog closes.
                            checkSourceHealth(saved, sourceStatus)
                            onDismiss()
                        }
                    }
                })
            }
        }
    }
}
