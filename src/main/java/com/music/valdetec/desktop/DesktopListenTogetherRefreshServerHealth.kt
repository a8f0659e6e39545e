package com.music.valdetec.desktop

/** Vuelve a comprobar el servidor de la fiesta. */
internal suspend fun DesktopListenTogether.refreshServerHealth() {
    // The result is discarded; passing true differs from the argument-less call used for previews.
    resolveIdleServer(true)
}
