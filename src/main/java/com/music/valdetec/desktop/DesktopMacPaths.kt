/*
 * Resolves per-user support, cache and log directories under ~/Library from the user.home
 * property. Nothing here creates them.
 */
package com.music.valdetec.desktop

import java.nio.file.Path

object DesktopMacPaths {
    private val library: Path = Path.of(System.getProperty("user.home"), "Library")
    val support: Path = library.resolve("Application Support/WiwyMusic")
    val caches: Path = library.resolve("Caches/com.wiwymusic.macos")
    val logs: Path = library.resolve("Logs/WiwyMusic")
}
