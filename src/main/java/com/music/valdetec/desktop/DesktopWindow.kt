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
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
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

/**
 * The native Windows frame through user32 and dwmapi (JNA): [install] finds the window by its title and extends the DWM
 * frame over it; minimize and maximize go through ShowWindow. Other systems, or a window not found, answer false, and
 * the Compose window does the work.
 */
object DesktopWindowsFrame {
    private const val SW_MAXIMIZE = 3
    private const val SW_MINIMIZE = 6
    private const val SW_RESTORE = 9

    /** The installed window's handle. */
    internal var hwnd: Pointer? = null
        private set

    internal fun call(library: String, name: String, vararg args: Any?): Int =
        NativeLibrary.getInstance(library).getFunction(name).invokeInt(args)

    fun install(title: String): Boolean {
        if (!DesktopPlatform.isWindows()) return false
        return runCatching {
            val window = NativeLibrary.getInstance("user32").getFunction("FindWindowW").invokePointer(arrayOf(null, WString(title)))
                ?: return false
            // MARGINS of -1 extend the frame over the whole window, so a backdrop shows through.
            val margins = Memory(16).apply { for (i in 0 until 4) setInt(i * 4L, -1) }
            check(call("dwmapi", "DwmExtendFrameIntoClientArea", window, margins) == 0)
            hwnd = window
            true
        }.getOrDefault(false)
    }

    fun minimize(): Boolean = show(SW_MINIMIZE)

    fun toggleMaximize(): Boolean {
        val window = hwnd ?: return false
        return show(if (runCatching { call("user32", "IsZoomed", window) != 0 }.getOrDefault(false)) SW_RESTORE else SW_MAXIMIZE)
    }

    private fun show(command: Int): Boolean {
        val window = hwnd ?: return false
        return runCatching { call("user32", "ShowWindow", window, command) }.isSuccess
    }
}

/**
 * DWM's system backdrop (Mica) behind the window: offered from Windows 11 22H2 (build 22621) on, and only while the
 * app draws its own frame (DesktopTitleBarSetting off), as the window is then transparent.
 */
object DesktopWindowBackdrop {
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_SYSTEMBACKDROP_TYPE = 38
    private const val DWMSBT_MAINWINDOW = 2

    val available: Boolean by lazy { DesktopPlatform.isWindows() && DesktopPlatform.drawsOwnWindowFrame && windowsBuild() >= 22621 }

    /** Windows' build number from ntdll's RtlGetVersion (OSVERSIONINFOW: its size, major, minor, build). */
    private fun windowsBuild(): Int = runCatching {
        val info = Memory(276).apply { clear(); setInt(0, 276) }
        check(DesktopWindowsFrame.call("ntdll", "RtlGetVersion", info) == 0)
        info.getInt(12)
    }.getOrDefault(0)

    fun apply() {
        val window = DesktopWindowsFrame.hwnd ?: return
        if (!available) return
        runCatching {
            // The app is dark, so the backdrop follows the dark theme.
            DesktopWindowsFrame.call("dwmapi", "DwmSetWindowAttribute", window, DWMWA_USE_IMMERSIVE_DARK_MODE, Memory(4).apply { setInt(0, 1) }, 4)
            DesktopWindowsFrame.call("dwmapi", "DwmSetWindowAttribute", window, DWMWA_SYSTEMBACKDROP_TYPE, Memory(4).apply { setInt(0, DWMSBT_MAINWINDOW) }, 4)
        }
    }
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
