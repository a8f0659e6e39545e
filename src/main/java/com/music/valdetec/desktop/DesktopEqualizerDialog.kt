/*
 * Shows the equalizer settings in a dialog and writes every change back through
 * DesktopEqualizerSettings. Its StateFlows are collected here, so each control redraws from the
 * stored values rather than from state kept in the dialog. The mode chips choose between the band
 * faders and the tone pad, and only one of the two is composed at a time. Each custom control
 * draws itself on a Canvas and runs a gesture helper in a loop; the helper reports a new value,
 * the value goes to the settings object, and it comes back through the collected state.
 */
package com.music.valdetec.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.music.bitchord.desktop.DesktopStrings
import com.music.bitchord.desktop.desktopAccent
import com.music.bitchord.desktop.desktopSecondary

/** The equalizer: its switch, the mode, the faders or the tone pad, and the balance. */
@Composable
fun DesktopEqualizerDialog(onDismiss: () -> Unit) {
    val settings = DesktopEqualizerSettings
    val enabled = settings.enabled.collectAsState()
    val mode = settings.mode.collectAsState()
    val balance = settings.balance.collectAsState()
    val gains = settings.gains.collectAsState()
    val pad = settings.padStep.collectAsState()
    // Remembered without keys, so each setter is built once while the dialog stays composed and
    // the same object reaches its control on every recomposition.
    val setEnabled = remember { DesktopEqualizerDialogSetEnabled(settings) }
    val setMode = remember { DesktopEqualizerDialogSetMode(settings) }
    val setBalance = remember { DesktopEqualizerDialogSetBalance(settings) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(520.dp).background(Color(0xFF1C1C1C), RoundedCornerShape(14.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the title the row's spare width, which pushes the switch to the
                // right edge.
                Text(DesktopStrings.get("equalizer", "Ecualizador"), color = Color.White, modifier = Modifier.weight(1f))
                Switch(enabled.value, setEnabled, Modifier.semantics { contentDescription = "Ecualizador activo" })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per mode. Its string key comes from the lower-cased enum name, so BANDS
                // looks up eq_mode_bands, and the enum's label is passed alongside.
                DesktopEqualizerMode.entries.forEach { m ->
                    FilterChip(mode.value == m, { setMode(m) }, { Text(DesktopStrings.get("eq_mode_${m.name.lowercase()}", m.label)) })
                }
            }
            // Every mode but BANDS gets the tone pad.
            if (mode.value == DesktopEqualizerMode.BANDS) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Each fader reads its own gain through derivedStateOf, keyed by band index.
                    // Moving one band leaves the other derived values equal, so those faders are
                    // not invalidated. gains.value[band] needs the list to be as long as bands,
                    // which the settings loader keeps by falling back to all zeros.
                    settings.bands.forEachIndexed { band, hz ->
                        val gain = remember(band) { derivedStateOf { gains.value[band] } }
                        BandFader(band, hz, gain)
                    }
                }
            } else {
                TonePad(pad)
            }
            Text(DesktopStrings.get("balance", "Balance"), color = desktopSecondary)
            BalanceControl(balance, setBalance)
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(DesktopStrings.get("done", "Listo"), color = desktopAccent)
            }
        }
    }
}

@Composable
private fun BandFader(band: Int, hz: Float, gain: State<Float>) {
    // From 1000 Hz up the label drops to whole kilohertz: 16000 gives 16k and 1000 gives 1k, while
    // 125 stays 125.
    val label = if (hz >= 1000) "${(hz / 1000).toInt()}k" else "${hz.toInt()}"
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(36.dp, 160.dp)
                .semantics { contentDescription = "$label Hz"; stateDescription = "${gain.value} dB" }
                .pointerInput(band) {
                    awaitPointerEventScope {
                        while (true) awaitBandFaderDrag(gain, DesktopEqualizerSettings.RANGE_DB) { DesktopEqualizerSettings.setGain(band, it) }
                    }
                },
        ) {
            Canvas(Modifier.matchParentSize()) {
                // The knob's radius serves as a margin at both ends, so the knob's centre stays
                // between pad and height minus pad.
                val pad = KNOB_RADIUS.toPx()
                // The top of the track is +RANGE_DB. +12 dB gives (1+1)/2 = 1, so y sits at the
                // top margin. 0 dB lands halfway. −6 dB gives (−0.5+1)/2 = 0.25, so y is three
                // quarters of the way down.
                val y = pad + (size.height - pad * 2) * (1f - (gain.value / DesktopEqualizerSettings.RANGE_DB + 1f) / 2f)
                drawLine(Color(0xFF3A3A3A), Offset(size.width / 2, pad), Offset(size.width / 2, size.height - pad), 4f)
                drawCircle(desktopAccent, pad, Offset(size.width / 2, y))
            }
        }
        Text(label, color = desktopSecondary)
    }
}

@Composable
private fun TonePad(pad: State<Pair<Int, Int>>) {
    // The pair is split into two Int states, one per axis, for the gesture helper and the drawing.
    val x = remember { derivedStateOf { pad.value.first } }
    val y = remember { derivedStateOf { pad.value.second } }
    Box(
        Modifier.fillMaxWidth().height(200.dp).background(Color(0xFF262626), RoundedCornerShape(10.dp))
            .semantics { contentDescription = "Tono"; stateDescription = "${x.value},${y.value}" }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) tonePadGesture(x, y, DesktopEqualizerSettings.PAD_STEPS, DesktopEqualizerSettings::setPadStep)
                }
            },
    ) {
        Canvas(Modifier.matchParentSize()) {
            val r = PUCK_RADIUS.toPx()
            val span = DesktopEqualizerSettings.PAD_STEPS - 1
            // With 7 steps the span is 6: step 0 sits at r, step 3 in the middle and step 6 at
            // width − r. The Float length is multiplied by the step before dividing by span, so
            // the division never happens in Int.
            drawCircle(desktopAccent, r, Offset(r + (size.width - r * 2) * x.value / span, r + (size.height - r * 2) * y.value / span))
        }
    }
}

@Composable
private fun BalanceControl(balance: State<Float>, onChange: (Float) -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(28.dp)
            .semantics { contentDescription = "Balance"; stateDescription = "${balance.value}" }
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitBalanceDrag(balance, onChange) } },
    ) {
        Canvas(Modifier.matchParentSize()) {
            val pad = KNOB_RADIUS.toPx()
            drawLine(Color(0xFF3A3A3A), Offset(pad, size.height / 2), Offset(size.width - pad, size.height / 2), 4f)
            // Balance −1 is drawn at the left margin, 0 in the middle and +1 at the right. For
            // example, 0.5 gives (0.5+1)/2 = 0.75 of the track.
            drawCircle(desktopAccent, pad, Offset(pad + (size.width - pad * 2) * (balance.value + 1f) / 2f, size.height / 2))
        }
    }
}
