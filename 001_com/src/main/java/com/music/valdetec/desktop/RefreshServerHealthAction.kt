package com.music.valdetec.desktop

/**
 * The refresh runs each time the returned lambda is invoked.
 */
fun refreshServerHealthAction(): () -> Unit = { DesktopListenTogether.refreshServerHealth() }
