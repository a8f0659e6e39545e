package com.music.bitchord.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.music.valdetec.desktop.DesktopExternalLinks
import com.music.valdetec.desktop.DesktopTitleBarSetting
import com.music.valdetec.desktop.desktopLicenses

/** The value of [DesktopOverlays.settingsPage] for the top of the settings page; other values are its sub-pages. */
const val SETTINGS_MAIN = "main"
const val SETTINGS_LICENCES = "licences"

/** Opens settings at its top, over whatever the page area shows, as a new session of the page. */
internal fun valdeTecDesktopAppOpenSettings(overlays: DesktopOverlays, settingsSession: MutableState<Int>) {
    overlays.closeAll()
    overlays.settingsPage = SETTINGS_MAIN
    settingsSession.value++
}

/** A heading over a group of settings rows. */
@Composable
internal fun SettingsSection(title: String) {
    Text(title, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(top = 22.dp, bottom = 6.dp))
}

/** A settings line with a switch: the whole row toggles it. */
@Composable
internal fun SettingsSwitchRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, onValueChange = onChange).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = Color.White)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = desktopSecondary)
        }
        Switch(checked, null, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = desktopAccent))
    }
}

/** The window frame: the system's title bar, or the app's own; read when the window opens. */
@Composable
internal fun TitleBarRow() {
    val systemTitleBar by DesktopTitleBarSetting.enabled.collectAsState()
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
        overlays.settingsPage = SETTINGS_LICENCES
    }
}

/** The licences sub-page: each group and its entries; an entry opens its address in the browser. */
@Composable
internal fun LicencesPage() {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        desktopLicenses.forEach { group ->
            SettingsSection(group.title)
            group.entries.forEach { entry ->
                SettingsRow(Icons.Rounded.OpenInNew, entry.name, listOf(entry.license, entry.note).filter { it.isNotEmpty() }.joinToString(" · ")) {
                    DesktopExternalLinks.open(entry.url)
                }
            }
        }
    }
}
