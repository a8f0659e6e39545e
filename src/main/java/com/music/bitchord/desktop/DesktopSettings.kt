/*
 * Builds the settings page's rows as Compose functions, along with the actions that open settings
 * and switch autoplay. A few shared row shapes serve the audio, sources, title bar and licences
 * groups: a section heading, a switch row, a dropdown choice row and a slider row. Audio rows
 * write into the DesktopAudioSettings states and save them through one small helper. The sources
 * and title bar rows write straight into their own settings objects. Which page shows is chosen by
 * DesktopOverlays.settingsPage, which LicencesRow moves to the licences sub-page.
 */
package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.bitchord.data.model.Song
import com.music.bitchord.data.settings.AutomixPerformanceMode
import com.music.valdetec.desktop.DesktopAddonSettings
import com.music.valdetec.desktop.DesktopExternalLinks
import com.music.valdetec.desktop.DesktopSourcesDialog
import com.music.valdetec.desktop.DesktopTitleBarSetting
import com.music.valdetec.desktop.desktopLicenses
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** The value of [DesktopOverlays.settingsPage] for the top of the settings page; other values are its sub-pages. */
const val SETTINGS_MAIN = "main"
/**
 * The settingsPage value for the licences sub-page, set by LicencesRow and read wherever the
 * sub-page is chosen.
 */
const val SETTINGS_LICENCES = "licences"

/** Opens settings at its top, over whatever the page area shows, as a new session of the page. */
internal fun valdeTecDesktopAppOpenSettings(overlays: DesktopOverlays, settingsSession: MutableState<Int>) {
    // The page is set after closeAll, so settings always opens at its top, even if a sub-page was
    // showing.
    overlays.closeAll()
    overlays.settingsPage = SETTINGS_MAIN
    // Each opening increments the counter, so no two openings share a session number, even while
    // settings is already open.
    settingsSession.value++
}

/** Autoplay on or off, saved; off stops a radio load under way and forgets its seed. */
internal fun setAutoplay(
    persistence: DesktopPersistence,
    autoplay: MutableState<Boolean>,
    autoplayJob: MutableState<Job?>,
    autoplaySeed: MutableState<String?>,
    sessionSongHistory: List<Song>,
    scope: CoroutineScope,
    selectedSong: MutableState<Song?>,
    repeatMode: MutableState<DesktopRepeatMode>,
    dontRepeatSuggestions: MutableState<Boolean>,
    liveQueue: MutableState<DesktopQueue>,
    partyAutoplayLock: Mutex,
    playbackEngine: Ref.ObjectRef<DesktopPlaybackEngine?>,
    history: MutableState<List<Song>>,
    enabled: Boolean,
) {
    // The state changes first and is then saved under "autoplay". Turning it on only records the
    // choice; nothing is launched here.
    autoplay.value = enabled
    persistence.saveBoolean("autoplay", enabled)
    if (enabled) return
    // Turning off cancels any running autoplay job and drops its handle, so no stale job is left
    // to cancel later.
    autoplayJob.value?.cancel()
    autoplayJob.value = null
    autoplaySeed.value = null
}

/** A heading over a group of settings rows. */
@Composable
internal fun SettingsSection(title: String) {
    // The larger top padding separates groups, and the small bottom padding keeps the heading
    // close to its rows.
    Text(title, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(top = 22.dp, bottom = 6.dp))
}

/** A settings line with a switch: the whole row toggles it. */
@Composable
internal fun SettingsSwitchRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // toggleable comes before padding, so the padded area also responds. The switch below gets no
    // handler, so clicks on it reach the row and toggle once.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, onValueChange = onChange).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all remaining width, which pushes the switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = Color.White)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = desktopSecondary)
        }
        // Disabled together with the row when enabled is false.
        Switch(checked, null, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = desktopAccent))
    }
}

/** A settings line whose click opens a menu of [options] (value to label); the current one is checked. */
@Composable
internal fun <T> SettingsChoiceRow(icon: ImageVector, title: String, current: T, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    // Each row keeps its own open flag; it is cleared on dismiss and after a pick.
    var open by remember { mutableStateOf(false) }
    Box {
        // The row shows the label of the option equal to current, e.g. MEDIUM shows "Media"; with
        // no match it shows an empty string.
        SettingsRow(icon, title, options.firstOrNull { it.first == current }?.second.orEmpty()) { open = true }
        DropdownMenu(open, { open = false }) {
            // Picking an option reports its value and closes the menu; the checked mark follows
            // whatever current the caller passes next.
            options.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { onPick(value); open = false },
                    trailingIcon = if (value == current) DesktopAppLambdas.checkMark else null,
                )
            }
        }
    }
}

/** A settings line with a slider over [range], saved when released. */
@Composable
internal fun SettingsSliderRow(title: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, label: (Float) -> String, onDone: (Float) -> Unit) {
    // The slider position is kept locally while dragging and is reset whenever the saved value
    // changes from outside.
    var moving by remember(value) { mutableStateOf(value) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        // The heading shows the dragged value, not the saved one, so it updates while the slider
        // moves.
        Text("$title: ${label(moving)}", style = MaterialTheme.typography.bodyLarge, color = Color.White)
        // Dragging only changes the local position; the trailing callback hands the last dragged
        // value to onDone.
        DesktopBareSlider(moving, { moving = it }, Modifier.fillMaxWidth().semantics { contentDescription = title }, range, steps) { onDone(moving) }
    }
}

/** The audio rows: each sets its state, which the app hands to the engine, and saves it. */
@Composable
internal fun AudioSettings(audio: DesktopAudioSettings, setAutoplay: (Boolean) -> Unit, onEqualizer: () -> Unit) {
    // Returns a setter that assigns the state and then calls audio.save(), so each change is saved
    // right after it is made.
    fun <T> set(state: MutableState<T>): (T) -> Unit = { state.value = it; audio.save() }
    SettingsChoiceRow(
        Icons.Rounded.HighQuality, DesktopStrings.get("audio_quality", "Calidad de audio"), audio.audioQuality.value,
        listOf(
            DesktopAudioQuality.LOW to DesktopStrings.get("quality_low", "Baja"),
            DesktopAudioQuality.MEDIUM to DesktopStrings.get("quality_medium", "Media"),
            DesktopAudioQuality.HIGH to DesktopStrings.get("quality_high", "Alta"),
        ),
        set(audio.audioQuality),
    )
    // The label uses the Float as written, so a value of 1.0 shows as "1.0×".
    SettingsSliderRow(DesktopStrings.get("playback_speed", "Velocidad de reproducción"), audio.playbackSpeed.value, 0.5f..2f, 5, { "${it}×" }, set(audio.playbackSpeed))
    // The switch row passes the new Boolean straight to the setter for the automix state.
    SettingsSwitchRow(DesktopStrings.get("automix", "Automix"), DesktopStrings.get("automix_hint", "Mezcla cada canción con la siguiente"), audio.automix.value, set(audio.automix))
    SettingsChoiceRow(
        Icons.Rounded.Speed, DesktopStrings.get("automix_performance", "Rendimiento de automix"), audio.automixPerformance.value,
        listOf(
            AutomixPerformanceMode.LIGHT to DesktopStrings.get("automix_light", "Ligero"),
            AutomixPerformanceMode.BALANCED to DesktopStrings.get("automix_balanced", "Equilibrado"),
            AutomixPerformanceMode.FULL to DesktopStrings.get("automix_full", "Completo"),
        ),
        set(audio.automixPerformance),
    )
    // crossfadeSeconds is an Int, so it is widened for the slider and rounded back on release;
    // e.g. 3.6 is shown as "4 s" and saved as 4.
    SettingsSliderRow(DesktopStrings.get("crossfade", "Fundido entre canciones"), audio.crossfadeSeconds.value.toFloat(), 0f..12f, 11, { "${it.roundToInt()} s" }) {
        set(audio.crossfadeSeconds)(it.roundToInt())
    }
    SettingsSwitchRow(DesktopStrings.get("spatial_audio", "Audio espacial"), DesktopStrings.get("spatial_audio_hint", "Ensancha el estéreo"), audio.spatialAudio.value, set(audio.spatialAudio))
    SettingsSwitchRow(DesktopStrings.get("skip_silence", "Omitir silencio"), DesktopStrings.get("skip_silence_hint", "Salta los tramos en silencio"), audio.skipSilence.value, set(audio.skipSilence))
    // The stored value is the bare number string, such as "24", while the menu shows "24 bits".
    SettingsChoiceRow(
        Icons.Rounded.GraphicEq, DesktopStrings.get("output_precision", "Precisión de salida"), audio.outputPrecision.value,
        listOf("16", "24", "32").map { it to "$it bits" },
        set(audio.outputPrecision),
    )
    // Uses the caller's setAutoplay instead of set(), so saving and any other work on change are
    // up to the caller.
    SettingsSwitchRow(
        DesktopStrings.get("autoplay", "Reproducción automática"), DesktopStrings.get("autoplay_hint", "Al acabar la cola, sigue con canciones parecidas"),
        audio.autoplay.value, setAutoplay,
    )
    // The equalizer row only calls onEqualizer; it holds no state of its own.
    SettingsRow(Icons.Rounded.Equalizer, DesktopStrings.get("equalizer", "Ecualizador"), DesktopStrings.get("equalizer_hint", "Bandas, tono y balance"), onEqualizer)
}

/** The music sources row, which opens their dialog, and the addons' Dolby Atmos switch. */
@Composable
internal fun SourcesSettings() {
    // While true, the sources dialog is shown below.
    var open by remember { mutableStateOf(false) }
    // Read once when the row is first composed; after that, the switch keeps this local copy in
    // step itself.
    var atmos by remember { mutableStateOf(DesktopAddonSettings.dolbyAtmosEnabled) }
    SettingsRow(Icons.Rounded.LibraryMusic, DesktopStrings.get("music_sources", "Fuentes de música"), DesktopStrings.get("music_sources_hint", "YouTube Music, complementos y módulos, en tu orden")) {
        open = true
    }
    // The addon setting is written first, then the local copy, so the switch redraws with the
    // stored value.
    SettingsSwitchRow(DesktopStrings.get("dolby_atmos", "Dolby Atmos"), DesktopStrings.get("dolby_atmos_hint", "Pide a los complementos audio Dolby Atmos cuando lo tengan"), atmos, onChange = {
        DesktopAddonSettings.dolbyAtmosEnabled = it
        atmos = it
    })
    // The dialog's dismiss callback clears the flag, which removes it from the composition.
    if (open) DesktopSourcesDialog { open = false }
}

/** The window frame: the system's title bar, or the app's own; read when the window opens. */
@Composable
internal fun TitleBarRow() {
    // Collected as state, so the switch redraws whenever the setting's flow changes, wherever the
    // change is made.
    val systemTitleBar by DesktopTitleBarSetting.enabled.collectAsState()
    // The switch passes its new value straight to DesktopTitleBarSetting.set; the window itself
    // only changes the next time it opens.
    SettingsSwitchRow(
        DesktopStrings.get("system_title_bar", "Barra de título del sistema"),
        DesktopStrings.get("system_title_bar_hint", "Se aplica la próxima vez que abras WiwyMusic"),
        systemTitleBar,
        DesktopTitleBarSetting::set,
    )
}

/** The licences row, which opens their sub-page. */
@Composable
internal fun LicencesRow(overlays: DesktopOverlays) {
    SettingsRow(Icons.Rounded.Gavel, DesktopStrings.get("licenses", "Licencias de código abierto"), DesktopStrings.get("licenses_hint", "Bibliotecas y programas que usa WiwyMusic")) {
        // Moves the page from the settings top to the licences sub-page.
        overlays.settingsPage = SETTINGS_LICENCES
    }
}

/** The licences sub-page: each group and its entries; an entry opens its address in the browser. */
@Composable
internal fun LicencesPage() {
    // Entries sit 2 dp apart, with each group under its own heading.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        desktopLicenses.forEach { group ->
            SettingsSection(group.title)
            group.entries.forEach { entry ->
                SettingsRow(Icons.Rounded.OpenInNew, entry.name, listOf(entry.license, entry.note).filter { it.isNotEmpty() }.joinToString(" · ")) {
                    // A click opens the entry's url through DesktopExternalLinks.
                    DesktopExternalLinks.open(entry.url)
                }
            }
        }
    }
}
