/*
 * Runs the desktop app as one Compose window whose visibility and placement come from shared state
 * objects, and keeps the window's own placement and DesktopWindowMode in step both ways. Once the
 * AWT window exists, it sets backgrounds and the minimum and opening sizes, and on Windows tries a
 * native frame and backdrop. The UI gets minimize, maximize and close actions through composition
 * locals. Each action falls back to Compose or AWT behaviour when the native frame call returns
 * false.
 */
package com.music.valdetec.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import valdetec.desktopapp.generated.resources.Res
import valdetec.desktopapp.generated.resources.wiwymusic_logo

import org.jetbrains.compose.resources.painterResource

import java.awt.Color
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.Toolkit

import kotlin.math.roundToInt

fun main() = application {
    val isWindowVisible by DesktopWindowVisibility.visible.collectAsState()
    val mode by DesktopWindowMode.placement.collectAsState()
    val windowState = rememberWindowState(width = 1220.dp, height = 780.dp)
    // Pushes each new mode into the window state.
    LaunchedEffect(mode) { windowState.placement = mode }
    LaunchedEffect(windowState) {
        // Passes every placement change, including ones the user makes, back to
        // DesktopWindowMode.adopt.
        snapshotFlow { windowState.placement }.collect(DesktopWindowMode::adopt)
    }
    val icon = painterResource(Res.drawable.wiwymusic_logo)
    val backdropAvailable = DesktopWindowBackdrop.available
    Window(
        onCloseRequest = remember(this) {
            { if (DesktopWindowVisibility.onCloseRequest()) exitApplication() }
        },
        state = windowState,
        visible = isWindowVisible,
        title = "WiwyMusic",
        icon = icon,
        undecorated = remember { DesktopPlatform.drawsOwnWindowFrame },
        transparent = backdropAvailable,
        resizable = true,
    ) {
        val window = this.window
        // Remembered once, so the opening size stays the initial 1220 by 780 dp even after later
        // resizes.
        val openingSize = remember { windowState.size }
        LaunchedEffect(window) {
            if (!DesktopWindowBackdrop.available) {
                window.background = Color.BLACK
                window.contentPane.background = Color.BLACK
            }
            // AWT sizes are in device pixels outside macOS, so scale the dp values by the display transform
            val scale = window.graphicsConfiguration.defaultTransform
            val compensateScale = if (DesktopPlatform.isMac()) 1.0 else scale.scaleX
            val verticalScale = if (DesktopPlatform.isMac()) 1.0 else scale.scaleY
            // At a 1.5 scale outside macOS, the 900 by 600 dp minimum becomes 1350 by 900 device
            // pixels.
            window.minimumSize = Dimension((900 * compensateScale).roundToInt(), (600 * verticalScale).roundToInt())
            window.size = Dimension((openingSize.width.value * compensateScale).roundToInt(), (openingSize.height.value * verticalScale).roundToInt())
            // The backdrop is applied only when the native frame install reports success.
            if (DesktopPlatform.isWindows() && DesktopWindowsFrame.install("WiwyMusic")) {
                DesktopWindowBackdrop.apply()
            }
        }
        val chromeActions = remember {
            DesktopWindowActions(
                minimize = {
                    if (!DesktopWindowsFrame.minimize()) {
                        windowState.isMinimized = true
                    }
                },
                maximize = {
                    if (!DesktopWindowsFrame.toggleMaximize()) {
                        // The bounds are set only before maximizing; for example, a 1920 by 1080
                        // screen with a 40 pixel bottom inset gives 1920 by 1040, so the maximized
                        // window stops at the screen insets.
                        if (DesktopPlatform.isWindows() && !DesktopWindowMode.maximized.value) {
                            val bounds = window.graphicsConfiguration.bounds
                            val insets = Toolkit.getDefaultToolkit().getScreenInsets(window.graphicsConfiguration)
                            window.maximizedBounds = Rectangle(
                                bounds.x + insets.left,
                                bounds.y + insets.top,
                                bounds.width - insets.left - insets.right,
                                bounds.height - insets.top - insets.bottom,
                            )
                        }
                        DesktopWindowMode.toggleMaximized()
                    }
                },
                close = {
                    if (DesktopWindowVisibility.onCloseRequest()) exitApplication()
                },
            )
        }
        // Lets any composable under the root reach the chrome actions and this window's scope.
        CompositionLocalProvider(
            LocalDesktopWindowActions provides chromeActions,
            LocalDesktopWindowScope provides this,
        ) {
            // Unlike the close action, onExit exits without asking DesktopWindowVisibility first.
            WiwyMusicRoot(onExit = { exitApplication() })
        }
    }
}
