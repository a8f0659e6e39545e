package com.music.valdetec.desktop

import kotlinx.coroutines.launch

/**
 * The refresh runs each time the returned lambda is invoked, in the party's own scope.
 */
fun refreshServerHealthAction(): () -> Unit = { DesktopListenTogether.scope.launch { DesktopListenTogether.refreshServerHealth() } }
