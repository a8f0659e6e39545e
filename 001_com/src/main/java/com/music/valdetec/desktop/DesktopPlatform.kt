package com.music.valdetec.desktop

object DesktopPlatform {
    private val os = System.getProperty("os.name").orEmpty().lowercase()

    fun isMac(): Boolean = os.startsWith("mac")

    fun isWindows(): Boolean = os.startsWith("windows")

    /** On Windows the app hides the system frame and draws its own title bar and buttons. */
    val drawsOwnWindowFrame: Boolean get() = isWindows()
}
