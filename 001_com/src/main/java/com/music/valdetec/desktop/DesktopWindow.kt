package com.music.valdetec.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CropSquare
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the main window shows, and whether closing it only hides it (while the tray keeps the app running). */
object DesktopWindowVisibility {
    private val _visible = MutableStateFlow(true)
    val visible: StateFlow<Boolean> = _visible
    private var keepRunningWhenClosed = false

    fun setKeepRunningWhenClosed(keep: Boolean) { keepRunningWhenClosed = keep }

    fun show() { _visible.value = true }

    /** True when the app should exit; otherwise the window is only hidden. */
    fun onCloseRequest(): Boolean {
        if (!keepRunningWhenClosed) return true
        _visible.value = false
        return false
    }
}

object DesktopWindowMode {
    private val _placement = MutableStateFlow(WindowPlacement.Floating)
    val placement: StateFlow<WindowPlacement> = _placement
    private val _maximized = MutableStateFlow(false)
    val maximized: StateFlow<Boolean> = _maximized

    fun adopt(placement: WindowPlacement) {
        _placement.value = placement
        _maximized.value = placement == WindowPlacement.Maximized
    }

    fun toggleMaximized() = adopt(if (_maximized.value) WindowPlacement.Floating else WindowPlacement.Maximized)
}

/** The native Windows frame; no system here offers one, so every call answers false and the Compose window does the work. */
object DesktopWindowsFrame {
    fun install(title: String): Boolean = false
    fun minimize(): Boolean = false
    fun toggleMaximize(): Boolean = false
}

/** The translucent window backdrop, which needs the native Windows frame. */
object DesktopWindowBackdrop {
    val available = false
    fun apply() = Unit
}

class DesktopWindowActions(val minimize: () -> Unit, val maximize: () -> Unit, val close: () -> Unit)

val LocalDesktopWindowActions = staticCompositionLocalOf<DesktopWindowActions?> { null }
val LocalDesktopWindowScope = staticCompositionLocalOf<FrameWindowScope?> { null }

/** Minimize, maximize and close for the app's own title bar, shown when it draws its own frame. */
@Composable
fun DesktopWindowButtons() {
    val actions = LocalDesktopWindowActions.current ?: return
    if (!DesktopPlatform.drawsOwnWindowFrame) return
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = actions.minimize, modifier = Modifier.size(32.dp)) { Icon(Icons.Rounded.Remove, "Minimizar", tint = Color.White) }
        IconButton(onClick = actions.maximize, modifier = Modifier.size(32.dp)) { Icon(Icons.Rounded.CropSquare, "Maximizar", tint = Color.White) }
        IconButton(onClick = actions.close, modifier = Modifier.size(32.dp)) { Icon(Icons.Rounded.Close, "Cerrar", tint = Color.White) }
    }
}
