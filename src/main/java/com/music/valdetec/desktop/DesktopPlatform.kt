package com.music.valdetec.desktop

object DesktopPlatform {
    private val os = System.getProperty("os.name").orEmpty().lowercase()

    fun isMac(): Boolean = os.startsWith("mac")

    fun isWindows(): Boolean = os.startsWith("windows")

    /** The app hides the system frame and draws its own title bar and buttons, unless the title-bar setting asks for the system's. */
    val drawsOwnWindowFrame: Boolean get() = !DesktopTitleBarSetting.enabled.value
}
